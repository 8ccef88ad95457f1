/*
 * Robolectric tests that drive MainActivity and HostService through views found by content
 * description. They check on-screen text, saved preferences, started intents and notifications.
 * AppTest holds the shared steps: launching, clicking and then idling the paused main looper,
 * running started services by hand, and polling until a condition holds while core calls finish on
 * background threads. After each test, reset clears the app locales and the core's shadow state,
 * so the next test starts with no host running and an empty log. HostServiceTest builds the
 * service with a null intent to stand for a restart by the system.
 */
package com.calbetor.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import homenode.Homenode
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Helpers that drive MainActivity and HostService the way a phone would. */
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * This is the same file Store gives the app, so tests can seed settings and read back what the
     * app saved.
     */
    val prefs get() = Store.prefs(app)

    @After
    fun reset() {
        // Application locales set through AppCompatDelegate are process-wide. Without this, a
        // language test would leave later tests showing another language.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        // Stops any running host so port 4001 is free for the next test, and clears the token, log
        // and listener.
        stubs.ShadowHomenode.reset()
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views exist and
     * report isShown.
     */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * The "host" role extra opens the host panel whatever role is saved, as
     * roleExtraAndDeepLinkDecideTheRoleAtLaunch checks.
     */
    fun launchHost(): MainActivity = launch(Intent(app, MainActivity::class.java).putExtra("role", "host")).get()

    /** The view with that content description, shown or not. */
    fun <T : View> Activity.view(desc: String): T {
        // Depth-first search from the decor view. The first match in child order wins, so two
        // views with one description would make the later one unreachable.
        fun find(v: View): View? = if (v.contentDescription == desc) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        @Suppress("UNCHECKED_CAST")
        return find(window.decorView) as T
    }

    fun Activity.text(desc: String) = view<TextView>(desc).text.toString()

    /** The host's info line: the last view of the host panel. */
    fun Activity.hostInfo(): String =
        (view<View>("host_start_stop").parent as ViewGroup).let { (it.getChildAt(it.childCount - 1) as TextView).text.toString() }

    fun Activity.click(desc: String) {
        // Idling after each click lets work the click posted to the main thread run before the
        // test reads any view.
        view<View>(desc).performClick()
        idle()
    }

    /**
     * The main looper is paused under Robolectric. This runs every task due within the next second
     * of simulated time.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))

    /** Runs the services that were started, as the system would. */
    fun runServices() {
        while (true) {
            // Robolectric only records service starts. Each recorded intent is taken off the queue
            // once and gets a newly built service, so onCreate runs again for each intent, where
            // the system would reuse a running service.
            val intent = shadowOf(app).nextStartedService ?: return
            Robolectric.buildService(HostService::class.java, intent).create().startCommand(0, 1)
        }
    }

    /** Lets the background threads and the once-a-second refresh run until done() holds. */
    fun waitFor(done: () -> Boolean) {
        // 200 rounds, each of one simulated second plus 25 ms of real sleep. That gives background
        // threads about 5 s of wall time before the test fails.
        repeat(200) {
            idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }

    /** Starts the host with the start button, on a network with a LAN address. */
    fun startHost(a: MainActivity) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress("192.0.2.10/24")) })
        a.click("host_start_stop")
        runServices()
        // The start goes through HostService's io thread, so the button text is polled until the
        // screen sees the host running.
        waitFor { a.text("host_start_stop") == "Stop host" }
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {

    @Test
    fun startShowsTheScreen() {
        val a = launch().get()
        // The title is found by position: it is the first child of the language picker's
        // grandparent.
        val title = (a.view<View>("language_picker").parent.parent as ViewGroup).getChildAt(0) as TextView
        assertEquals("HomeNode 1.0", title.text.toString())
        assertEquals("Saved role: Remote", a.text("role_saved"))
        assertTrue(a.view<View>("target_addr").isShown)
        assertNotNull(a.view<View>("get_pc_app"))
        assertEquals("Not paired", a.text("paired_home"))
    }

    @Test
    fun languageChoiceBringsTheScreenBackInIt() {
        val c = launch()
        // Executors' default thread factory names its threads pool-N-thread-M. Comparing the set
        // before and after shows whether recreating the screen created new pools.
        fun workers() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("pool-") }.toSet()
        val threads = workers()
        fun choose(i: Int) {
            c.get().view<Spinner>("language_picker").setSelection(i)
            idle()
            c.recreate()
        }
        // Index 2 is Suomi and index 0 is System, as the assertions show. recreate rebuilds the
        // screen so it shows the chosen language.
        choose(2)
        assertEquals("Tallennettu rooli: Kaukosäädin", c.get().text("role_saved"))
        assertEquals("Suomi", c.get().view<Spinner>("language_picker").selectedItem)
        choose(0)
        assertEquals("Saved role: Remote", c.get().text("role_saved"))
        assertEquals("System", c.get().view<Spinner>("language_picker").selectedItem)
        assertEquals("a recreated screen starts no new background thread", emptySet<Thread>(), workers() - threads)
    }

    @Test
    fun roleSwitchIsSavedAndShownAtTheNextStart() {
        val a = launch().get()
        a.click("role_host")
        assertTrue(a.view<View>("host_start_stop").isShown)
        assertFalse(a.view<View>("target_addr").isShown)
        assertEquals("Saved role: Host", a.text("role_saved"))
        // A fresh launch with no extra shows Host, which proves the click saved the role and did
        // not only change the screen.
        assertEquals("Saved role: Host", launch().get().text("role_saved"))
    }

    @Test
    fun roleExtraAndDeepLinkDecideTheRoleAtLaunch() {
        // The saved role is host, yet a pair deep link opens as Remote. An explicit role extra
        // beats both the link and the saved role.
        prefs.edit().putBoolean("host", true).apply()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("homenode://pair?id=x"))
        assertEquals("Saved role: Remote", launch(link).get().text("role_saved"))
        assertEquals("Saved role: Host", launch(Intent(link).putExtra("role", "host")).get().text("role_saved"))
        assertEquals("Saved role: Remote", launch(Intent().putExtra("role", "remote")).get().text("role_saved"))
    }

    @Test
    fun hostStartsShowsItsInfoAndStops() {
        val a = launchHost()
        startHost(a)
        val id = Homenode.hostInfo().lines().first()
        // 12D3KooW followed by 44 characters from a base58 set that leaves out 0, I, O and l, 52
        // characters in all.
        assertTrue(id, Regex("12D3KooW[1-9A-HJ-NP-Za-km-z]{44}").matches(id))
        val info = a.hostInfo()
        // The expected LAN address is built from the network address set in startHost, port 4001
        // and the peer ID.
        assertTrue(info, info.startsWith("Peer ID\n$id\n\nLAN addresses\n/ip4/192.0.2.10/tcp/4001/p2p/$id\n"))
        // "Auto-start" reads on here and reads off after the stop below, which also clears
        // host_on. "Battery optimization" reads on because Robolectric reports the app as not
        // exempt.
        assertTrue(info, info.endsWith("Auto-start: on · Battery optimization: on"))
        assertTrue(a.text("log").contains("started as $id on port 4001"))
        // The "Host running" text is posted from HostService's io task after the core starts, so
        // it has to be polled.
        waitFor { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .any { it.extras.getString(Notification.EXTRA_TEXT) == "Host running" } }

        a.click("host_start_stop")
        // Stop also goes through a service start, with the STOP action, so started services must
        // be run again.
        runServices()
        waitFor { a.text("host_start_stop") == "Start host" }
        assertFalse(prefs.getBoolean("host_on", true))
        assertEquals("Host stopped. Auto-start: off · Battery optimization: on", a.hostInfo())
    }

    @Test
    fun hostThatFailsToStartShowsTheCoresError() {
        ServerSocket().use { busy ->
            busy.reuseAddress = true
            // Holding port 4001 makes the host's bind fail. use closes the socket when the block
            // ends, which frees the port for later tests.
            busy.bind(InetSocketAddress(4001))
            val a = launchHost()
            a.click("host_start_stop")
            runServices()
            // The app's prefix is followed by the core's own error text.
            waitFor { a.hostInfo().startsWith("Host failed to start: listen on port 4001: ") }
            assertFalse(Homenode.isRunning())
        }
    }

    @Test
    fun batteryCardOpensTheSettingOrTheAppDetails() {
        val a = launchHost()
        // The card shows because Robolectric does not report the app as exempt from battery
        // optimization until told to.
        assertEquals(View.VISIBLE, a.view<View>("battery_card").visibility)
        a.click("battery_opt")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // With activity checks on, starting an intent that nothing resolves fails. Only the
        // app-details intent is registered, so the second click has to fall back to it.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}")),
            android.content.pm.ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "settings"; name = "Details" } })
        a.click("battery_opt")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // Once the app is exempt, the card hides after an idle with no new click, so the screen
        // re-reads the exemption by itself.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        idle()
        assertEquals(View.GONE, a.view<View>("battery_card").visibility)
    }

    @Test
    fun pairingWindowShowsQrCountdownAndClosesEveryWay() {
        val a = launchHost()
        startHost(a)
        a.click("pair_start")
        val p = MainActivity.parsePairUri(a.text("pair_uri"))!!
        assertEquals(Homenode.hostInfo().lines().first(), p.id)
        // One LAN address gives two pair addresses on port 4001, one TCP and one QUIC, each ending
        // in /p2p/ and the host ID.
        assertEquals(listOf("/ip4/192.0.2.10/tcp/4001/p2p/${p.id}", "/ip4/192.0.2.10/udp/4001/quic-v1/p2p/${p.id}"), p.addrs)
        assertNotNull(a.view<android.widget.ImageView>("pair_qr").drawable)
        // The regex accepts 05:xx or 04:xx, so the window opened with close to five minutes left.
        assertTrue(a.text("pair_countdown"), Regex("Scan with the remote. Expires in 0[45]:\\d\\d").matches(a.text("pair_countdown")))

        a.click("pair_regenerate")
        // Regenerating issues a new token, which the pair link then carries.
        assertTrue(p.token != MainActivity.parsePairUri(a.text("pair_uri"))!!.token)
        a.click("pair_cancel")
        assertFalse(a.view<View>("pair_qr").isShown)
        // Cancelling also clears the core's token, so the core's expiry reads 0.
        assertEquals(0L, Homenode.pairTokenExpiresMs())

        a.click("pair_start")
        // Back closes only the pairing window; the activity keeps running.
        a.onBackPressedDispatcher.onBackPressed()
        assertFalse(a.view<View>("pair_qr").isShown)
        assertFalse(a.isFinishing)

        a.click("pair_start")
        // The token is cleared from outside the screen. After an idle the screen notices and
        // closes the window by itself.
        Homenode.clearPairToken() // the token expires
        idle()
        assertFalse(a.view<View>("pair_qr").isShown)
        assertTrue(a.view<View>("pair_start").isShown)
    }

    @Test
    fun maxFileSizeChoiceIsSavedAndRestored() {
        val spinner = launchHost().view<Spinner>("max_file_size")
        // 2 GB is the default. Index 0 is 100 MB, which is saved as max_file_mb = 100.
        assertEquals("2 GB", spinner.selectedItem)
        spinner.setSelection(0)
        idle()
        assertEquals(100L, prefs.getLong("max_file_mb", 0))
        assertEquals("100 MB", launchHost().view<Spinner>("max_file_size").selectedItem)
    }

    @Test
    fun deviceIdPairedHomeAndForgetHome() {
        // The short form of a peer ID is its last eight characters, so "12D3KooWhomeABCDEFGH"
        // shows as ABCDEFGH.
        prefs.edit().putString("paired_id", "12D3KooWhomeABCDEFGH").putString("target", "/ip4/127.0.0.1/tcp/4001").apply()
        val a = launch().get()
        // The device ID comes from a background call, so the test waits until the text appears.
        waitFor { a.text("device_id").isNotEmpty() }
        assertEquals("This device: " + MainActivity.shortId(Homenode.clientPeerID()), a.text("device_id"))
        assertEquals("Paired home: ABCDEFGH", a.text("paired_home"))
        assertEquals("/ip4/127.0.0.1/tcp/4001", a.text("target_addr"))

        a.click("forget_home")
        assertEquals("Not paired", a.text("paired_home"))
        assertEquals("", a.text("target_addr"))
        assertNull(prefs.getString("paired_id", null))
    }

    @Test
    fun targetIsKeptAcrossPauseAndRestart() {
        val c = launch()
        c.get().view<TextView>("target_addr").text = "/ip4/127.0.0.1/tcp/4001"
        // The text is set directly with no button press, so only the lifecycle teardown can have
        // saved it for the next launch.
        c.pause().stop().destroy()
        assertEquals("/ip4/127.0.0.1/tcp/4001", launch().get().text("target_addr"))
    }

    @Test
    fun linksOpenABrowserOrToast() {
        val a = launch().get()
        a.click("privacy_policy")
        assertEquals(Uri.parse(MainActivity.PRIVACY_URL), shadowOf(app).nextStartedActivity.data)
        // Before this line the link starts a VIEW intent. After it, nothing resolves a browser, so
        // the app shows a toast holding the URL.
        shadowOf(app).checkActivities(true)
        a.click("get_pc_app")
        assertEquals("No browser to open ${MainActivity.PC_DOWNLOAD_URL}", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun notificationPermissionIsAsked() {
        val a = launch().get()
        // The notification permission is requested during launch, without any click.
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
    }

    @Test
    fun pairUriRoundTripAndRejects() {
        val id = "12D3KooW" + "A".repeat(44)
        val uri = MainActivity.buildPairUri(id, "abcdefghijklmnop", listOf("/ip4/192.0.2.10/tcp/4001", "/dns/x/tcp/1"))
        // The round trip keeps only the /ip4 address, with /p2p/ and the ID added. The /dns
        // address is dropped.
        assertEquals(MainActivity.PairInfo(id, listOf("/ip4/192.0.2.10/tcp/4001/p2p/$id"), "abcdefghijklmnop"), MainActivity.parsePairUri(uri))
        // A link that has no usable address, a short ID, or another scheme parses as null.
        assertNull(MainActivity.parsePairUri(MainActivity.buildPairUri(id, "t", listOf("/dns/x/tcp/1"))))
        assertNull(MainActivity.parsePairUri(MainActivity.buildPairUri("12D3KooWshort", "t", listOf("/ip4/1.2.3.4/tcp/1"))))
        assertNull(MainActivity.parsePairUri(uri.replace("homenode://", "http://")))
        // A token with uppercase letters or "-" does not reject the link; the link parses with a
        // null token.
        assertNull(MainActivity.parsePairUri(MainActivity.buildPairUri(id, "UPPER-case", listOf("/ip4/1.2.3.4/tcp/1")))!!.token)
        assertEquals("AAAAAAAA", MainActivity.shortId(id))
    }

    @Test
    fun migrateMovesOldSettingsOnce() {
        val old = app.getSharedPreferences("${app.packageName}_preferences", 0)
        old.edit().putString("target", "/ip4/127.0.0.1/tcp/4001").putBoolean("host", true).apply()
        Store.migrate(app)
        assertEquals("/ip4/127.0.0.1/tcp/4001", prefs.getString("target", null))
        assertTrue(old.all.isEmpty())
        // This second write is not copied, because the migrated flag stops the second run.
        old.edit().putString("target", "later").apply()
        Store.migrate(app)
        assertEquals("/ip4/127.0.0.1/tcp/4001", prefs.getString("target", null))
    }
}

@RunWith(RobolectricTestRunner::class)
class HostServiceTest : AppTest() {
    /**
     * A null intent is what a restarted sticky service receives, so HostService takes its host_on
     * path.
     */
    private fun restartBySystem() =
        Robolectric.buildService(HostService::class.java, null).create().startCommand(0, 2)

    @Test
    fun systemRestartStartsTheHostWhenItWasOn() {
        Homenode.setClientDataDir(Store.dataDir(app).absolutePath)
        prefs.edit().putBoolean("host_on", true).apply()
        restartBySystem()
        waitFor { Homenode.isRunning() }
    }

    @Test
    fun systemRestartDoesNothingWhenTheHostWasOff() {
        val service = restartBySystem().get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The sleep gives any start wrongly queued on the io thread time to run before the
        // assertion.
        Thread.sleep(200)
        assertFalse(Homenode.isRunning())
    }
}
