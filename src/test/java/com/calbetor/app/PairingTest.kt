package com.calbetor.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import homenode.Homenode
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Names the picked files, as the system picker's provider would. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

/** Two phones in one process: a host with its pairing window open, and a remote. */
@RunWith(RobolectricTestRunner::class)
class PairingTest : AppTest() {
    /**
     * Built the same way as HostService's label. The tests expect the remote to send this as its
     * device name when pairing.
     */
    private val name = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /**
     * Starts the host first, because the pairing window needs the host's addresses.
     */
    private fun openHost(): MainActivity = launchHost().also { startHost(it); it.click("pair_start") }

    /** The host's pairing link, with its address replaced by this machine's. */
    private fun link(host: Activity, token: String? = null): Intent {
        val p = MainActivity.parsePairUri(host.text("pair_uri"))!!
        return Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.buildPairUri(p.id, token ?: p.token!!, listOf("/ip4/127.0.0.1/tcp/4001"))))
    }

    private fun confirm(remote: Activity) {
        // The latest dialog's positive button confirms the pairing on the remote. The test then
        // waits for the "Pairing…" text to change.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { remote.text("response") != "Pairing…" }
    }

    /** A remote paired through the host's link; it is paused so only the host polls the core. */
    private fun pairedPhones(): Pair<MainActivity, MainActivity> {
        val host = openHost()
        val remote = launch(link(host)).pause().get()
        confirm(remote)
        return host to remote
    }

    /**
     * Only the host's new-device dialogs are counted, matched by their title.
     */
    private fun newDeviceDialogs() = ShadowDialog.getShownDialogs().filter { shadowOf(it as AlertDialog).title == "New device paired" }

    @Test
    fun confirmedLinkPairsAndTheHostListsNotifiesAndRevokes() {
        val (host, remote) = pairedPhones()
        val hostId = Homenode.hostInfo().lines().first()
        val me = MainActivity.shortId(Homenode.clientPeerID())
        // "(1 address)" because the rewritten link carries one address.
        assertEquals("Paired by link (1 address)", remote.text("response"))
        assertEquals("Paired home: ${MainActivity.shortId(hostId)}", remote.text("paired_home"))
        // The saved target is the link's address with /p2p/ and the host's full ID added.
        assertEquals("/ip4/127.0.0.1/tcp/4001/p2p/$hostId", remote.text("target_addr"))

        waitFor { newDeviceDialogs().isNotEmpty() }
        // The extra idles let the host keep polling, to check that the same pairing does not open
        // a second dialog.
        repeat(3) { idle() }
        assertEquals(1, newDeviceDialogs().size)
        assertEquals("$name ($me) paired with this host.", shadowOf(newDeviceDialogs()[0] as AlertDialog).message)
        // A completed pairing closes the host's pairing window.
        assertFalse(host.view<View>("pair_qr").isShown)
        val texts = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TEXT) }
        assertTrue(texts.toString(), texts.contains("New device paired: $name ($me)"))
        (newDeviceDialogs()[0] as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val row = (host.view<LinearLayout>("paired_list").getChildAt(0) as LinearLayout).getChildAt(0) as TextView
        // Each row holds the name and short ID, then an Added time, and ends with "Last seen
        // never" right after pairing.
        assertTrue(row.text.toString(), row.text.startsWith("$name ($me)\nAdded ") && row.text.endsWith("Last seen never"))
        // The revoke button's description carries the short ID. A confirmation dialog follows the
        // click.
        host.click("revoke_$me")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { host.view<LinearLayout>("paired_list").let { (it.getChildAt(0) as TextView).text == "No paired devices" } }
        assertFalse(Homenode.isPaired(Homenode.clientPeerID()))
        remote.click("send_message")
        waitFor { remote.text("response") != "Sending message…" }
        // Once revoked, the host refuses the remote's message, and the refusal carries the full
        // peer ID.
        assertEquals("Error: not paired: ${Homenode.clientPeerID()}", remote.text("response"))
    }

    @Test
    fun messagesAndFilesReachTheHostWithinItsLimit() {
        val (host, remote) = pairedPhones()
        remote.view<EditText>("message_text").setText("lights on")
        remote.click("send_message")
        waitFor { remote.text("response") != "Sending message…" }
        // 9 bytes is the UTF-8 length of "lights on".
        assertEquals("Response: received \"lights on\" (9 bytes)", remote.text("response"))
        waitFor { host.text("log").contains("message from $name: lights on") }

        // Registers PickedFiles under the authority "picked", so the app can read each picked
        // file's name.
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        val picked = File(app.cacheDir, "picked")
        fun pick(name: String) {
            val uri = Uri.parse("content://picked/$name")
            // The resolver serves the cache file's bytes for this URI, while the name comes from
            // PickedFiles. The stream is opened here, after the file's content is written.
            shadowOf(app.contentResolver).registerInputStream(uri, FileInputStream(picked))
            remote.click("pick_file")
            // Answers the picker that the click started, handing it the picked URI.
            shadowOf(remote).receiveResult(shadowOf(remote).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
            waitFor { remote.text("response") != "Sending file…" }
        }
        picked.writeText("hello")
        pick("my:notes.txt")
        // The host replaces ":" with "_", so my:notes.txt is saved as my_notes.txt. The 5 bytes
        // are "hello".
        assertEquals("Response: saved my_notes.txt (5 bytes)\n(my_notes.txt, 5 bytes)", remote.text("response"))
        assertEquals("hello", File(Store.dataDir(app), "received/my_notes.txt").readText())

        // Index 0 sets the host's limit to 100 MB, which is 104857600 bytes.
        host.view<Spinner>("max_file_size").setSelection(0) // 100 MB
        idle()
        // One byte over the limit: 100 × 1024 × 1024 + 1 = 104857601. The host refuses it from the
        // announced size alone.
        RandomAccessFile(picked, "rw").use { it.setLength(100L * 1024 * 1024 + 1) }
        pick("big.bin")
        assertEquals("Error: file too large: 104857601 bytes, limit 104857600", remote.text("response"))
        // A refused file leaves nothing in the received folder.
        assertFalse(File(Store.dataDir(app), "received/big.bin").exists())
        picked.delete()
    }

    @Test
    fun badLinksScansAndTokensShowTheirMessages() {
        val host = openHost()
        val c = launch()
        val remote = c.get()
        // newIntent hands each link to the running remote, as opening a second link would.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("homenode://pair?id=bad")))
        assertEquals("Invalid pairing link: homenode://pair?id=bad", remote.text("response"))
        // "-" is not a valid token, so the link is refused on the remote before any dialog
        // appears.
        c.newIntent(link(host, token = "-"))
        assertEquals("The pairing link has no valid token", remote.text("response"))
        // A well-formed but unknown token gets past the remote and is refused by the host after
        // confirmation.
        c.newIntent(link(host, token = "abcdefghijklmnop"))
        confirm(remote)
        assertEquals("Pairing failed: invalid or expired pair token", remote.text("response"))

        remote.click("scan_qr")
        assertEquals(Manifest.permission.CAMERA, shadowOf(remote).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The grant is passed to the activity by hand. The result 0 is PERMISSION_GRANTED, so the
        // scanner is started next.
        remote.onRequestPermissionsResult(2, arrayOf(Manifest.permission.CAMERA), intArrayOf(0))
        val scanner = shadowOf(remote).nextStartedActivityForResult.intent
        // Cancelling gives "Pairing cancelled". The same scanner intent is then answered with a
        // link in SCAN_RESULT.
        shadowOf(remote).receiveResult(scanner, Activity.RESULT_CANCELED, null)
        assertEquals("Pairing cancelled", remote.text("response"))
        shadowOf(remote).receiveResult(scanner, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", link(host).dataString))
        confirm(remote)
        assertEquals("Paired by QR code (1 address)", remote.text("response"))
    }
}
