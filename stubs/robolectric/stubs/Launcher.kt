// The start: runs MainActivity on Robolectric, the app's host here, as a phone would. An optional
// argument or -Dlaunch.arg, a homenode://pair link or a role (host, remote), goes into the launch
// intent; the services the activity starts are run; after a few seconds it prints the screen.
package stubs

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.calbetor.app.HostService
import com.calbetor.app.MainActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, MainActivity::class.java)
        when (val arg = System.getProperty("launch.arg", "")) {
            "" -> {}
            "host", "remote" -> intent.putExtra("role", arg)
            else -> intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(arg))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        repeat(10) {
            while (true) {
                val svc = shadowOf(app).nextStartedService ?: break
                Robolectric.buildService(HostService::class.java, svc).create().startCommand(0, 1)
            }
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        }
        show(activity.window.decorView)
    }

    /** Prints the text of each shown view, buttons in brackets. */
    private fun show(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotEmpty()) println(if (v is Button) "[${v.text}]" else v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            args.firstOrNull()?.let { System.setProperty("launch.arg", it) }
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
