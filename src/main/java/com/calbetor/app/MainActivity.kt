/*
 * Builds a single-screen UI in code and drives the Go node library Homenode in one of two roles:
 * host, which runs HostService and can show a pairing QR, and remote, which pairs with a host by
 * QR scan or deep link and then sends messages and files to it. onCreate assembles every view,
 * configures Homenode and wires the role radio group, which shows one of hostPanel or remotePanel
 * and saves the choice. While resumed, a one-second poller calls refreshHost, which updates the
 * host state, the pairing QR and countdown, the paired-device list and the log. Homenode calls for
 * pairing, sending, revoking and the device ID run on the shared single-thread executor io, and
 * their results are posted back to the main-thread handler ui. The pair window's state (pairToken,
 * lastQr, the FLAG_SECURE window flag and the back callback) is changed together by startPairing
 * and endPairing.
 */
package com.calbetor.app

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import homenode.Homenode

import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.util.TimeZone
import java.util.concurrent.Executors

import org.json.JSONArray

class MainActivity : AppCompatActivity() {

    /**
     * Holds the remote's target addresses, one per line. doPair fills it after pairing, forgetHome
     * clears it, and onPause saves it to the "target" preference.
     */
    private lateinit var target: EditText
    private lateinit var message: EditText
    private lateinit var response: TextView
    private lateinit var logView: TextView
    private lateinit var hostInfo: TextView
    private lateinit var startStop: Button
    private lateinit var batteryCard: LinearLayout
    private lateinit var pairStart: Button
    private lateinit var pairBox: LinearLayout
    private lateinit var qrView: ImageView
    private lateinit var pairText: TextView
    private lateinit var pairCountdown: TextView
    private lateinit var pairedTitle: TextView
    private lateinit var pairedList: LinearLayout
    private lateinit var pairedView: TextView
    private lateinit var deviceIdView: TextView
    private lateinit var remotePanel: LinearLayout
    private lateinit var hostPanel: LinearLayout
    /**
     * Nullable because it is assigned inside the content builder in onCreate. updateRoleSaved uses
     * a safe call on it.
     */
    private var roleSaved: TextView? = null
    private var roleGroup: RadioGroup? = null
    /**
     * View id of the remote radio button. It is captured after generateViewId so applyPairing can
     * switch the role from outside onCreate.
     */
    private var rRemoteId = 0
    /**
     * Base padding in pixels, equal to 16dp. onCreate sets it before any header() call, and header
     * and several layouts use half of it.
     */
    private var pad = 0
    /**
     * Main-thread handler. Work on io hands its results back through this, because views may only
     * be changed on the main thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Non-null while the pair window is open. refreshPairing uses it as the gate for drawing the
     * QR, and endPairing clears it on the Go side only if it was set.
     */
    private var pairToken: String? = null
    /**
     * Last paired-device JSON that was rendered. Setting it to null forces refreshPairedDevices to
     * rebuild the list on its next call.
     */
    private var lastPairedJson: String? = null
    /**
     * URI currently encoded in the QR image. The bitmap is rebuilt only when the URI changes, and
     * startPairing resets this so a new token is drawn.
     */
    private var lastQr: String? = null
    /**
     * Pair confirmation dialog that is showing, if any. It is dismissed before a new one is shown,
     * so two incoming pair links never stack dialogs.
     */
    private var pendingPair: AlertDialog? = null

    // Refreshes the host view once a second while the activity is resumed.
    private val poller = object : Runnable {
        // Reposts itself after each run. onResume starts the chain and onPause removes it, so
        // there is no polling while the activity is in the background.
        override fun run() {
            refreshHost()
            ui.postDelayed(this, 1000L)
        }
    }

    /**
     * Selectable monospace text. desc becomes the content description only when one is given.
     */
    private fun mono(size: Float, desc: String? = null) = TextView(this).apply {
        typeface = Typeface.MONOSPACE
        textSize = size
        setTextIsSelectable(true)
        desc?.let { contentDescription = it }
    }

    /**
     * Button whose content description doubles as a stable tag for each control. isAllCaps is
     * turned off so the label keeps its casing.
     */
    private fun button(textRes: Int, desc: String, onClick: () -> Unit) =
        Button(this).apply {
            text = getString(textRes)
            contentDescription = desc
            isAllCaps = false
            setOnClickListener { onClick() }
        }

    /**
     * Bold section title with half of pad as top padding. It reads pad, so it must only be called
     * after onCreate has computed pad.
     */
    private fun header(text: String) = TextView(this).apply {
        this.text = text
        setTypeface(typeface, Typeface.BOLD)
        setPadding(0, pad / 2, 0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge layout; the insets are applied to the scroll view below.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Runs before any preference below is read.
        Store.migrate(this)
        // Give Go the device's time zone (ID and current offset in seconds).
        TimeZone.getDefault().also { tz ->
            Homenode.setTimeZone(tz.id, tz.getOffset(System.currentTimeMillis()) / 1000L)
        }
        // Keep Go's files inside app-private storage.
        Homenode.setClientDataDir(Store.dataDir(this).absolutePath)

        val prefs = Store.prefs(this)
        // Apply the saved incoming-file size limit (default 2 GiB).
        Homenode.setMaxFileSize(prefs.getLong("max_file_mb", DEFAULT_MAX_FILE_MB) * 1024 * 1024)
        // Example: at a density of 2.75, 16 * 2.75 = 44 pixels.
        pad = (16 * resources.displayMetrics.density).toInt()

        // --- "Remote control" (client) section ---
        pairedView = TextView(this).apply {
            textSize = 16f
            setTypeface(typeface, Typeface.BOLD)
            contentDescription = "paired_home"
        }
        deviceIdView = TextView(this).apply {
            textSize = 12f
            contentDescription = "device_id"
        }
        target = EditText(this).apply {
            hint = getString(R.string.target_hint)
            // Restores the addresses saved by onPause or doPair. On first run the field is empty.
            setText(prefs.getString("target", ""))
            textSize = 11f
            typeface = Typeface.MONOSPACE
            // Multi-line input because doPair writes one address per line.
            inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            contentDescription = "target_addr"
        }
        message = EditText(this).apply {
            hint = getString(R.string.message_hint)
            setText(getString(R.string.default_message))
            inputType = InputType.TYPE_CLASS_TEXT
            contentDescription = "message_text"
        }
        val sendRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(button(R.string.send_message, "send_message") { sendMessage() })
            addView(button(R.string.pick_send_file, "pick_file") { pickFile() })
        }
        response = mono(12f, "response")
        // Remote panel, top to bottom: pairing status, own device ID, scan and forget buttons,
        // target, message, send row and the last response.
        remotePanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(pairedView)
            addView(deviceIdView)
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(button(R.string.scan_qr_button, "scan_qr") { startScan() })
                addView(button(R.string.forget_home, "forget_home") { forgetHome() })
            })
            addView(target)
            addView(message)
            addView(sendRow)
            addView(response)
        }

        // --- "Host node" section, shown in host role ---
        startStop = button(R.string.host_start, "host_start_stop") { toggleHost() }
        // Battery optimization notice with a button to the system settings.
        batteryCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFFFFF4D6.toInt())
            setPadding(pad / 2, pad / 2, pad / 2, pad / 2)
            contentDescription = "battery_card"
            addView(TextView(this@MainActivity).apply {
                text = getString(R.string.battery_card_text)
                setTextColor(0xFF403000.toInt())
            })
            addView(button(R.string.battery_opt_button, "battery_opt") { openBatterySettings() })
        }
        // Pairing QR (shown while the pair window is open).
        pairStart = button(R.string.pair_start, "pair_start") { startPairing() }
        // Starts hidden. Only startPairing makes it visible, and endPairing hides it again.
        pairBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            qrView = ImageView(this@MainActivity).apply {
                contentDescription = "pair_qr"
                adjustViewBounds = true
            }
            pairCountdown = TextView(this@MainActivity).apply {
                contentDescription = "pair_countdown"
            }
            pairText = mono(10f, "pair_uri")
            addView(pairCountdown)
            // Shown 300dp wide. adjustViewBounds lets the height follow the square bitmap.
            addView(qrView, LinearLayout.LayoutParams(
                (300 * resources.displayMetrics.density).toInt(),
                LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(button(R.string.pair_regenerate, "pair_regenerate") { startPairing() })
                addView(button(R.string.pair_cancel, "pair_cancel") { endPairing() })
            })
            addView(pairText)
        }
        // Starts with a count of 0. refreshPairedDevices replaces the text on its first run.
        pairedTitle = header(getString(R.string.paired_devices_title, 0))
        pairedList = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            contentDescription = "paired_list"
        }
        hostInfo = mono(12f)
        // Max incoming file size.
        val maxLabels = MAX_FILE_MB.map { mb ->
            when {
                mb >= 1024 -> "${mb / 1024} GB"
                else -> "$mb MB"
            }
        }
        hostPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(startStop)
            // Battery card: only while optimization is on (hidden once exempted).
            addView(batteryCard, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, pad / 2, 0, pad / 2) })
            addView(pairStart)
            addView(pairBox)
            addView(pairedTitle)
            addView(pairedList)
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(this@MainActivity).apply {
                    text = getString(R.string.max_file_label)
                    setPadding(0, 0, pad / 2, 0)
                })
                addView(Spinner(this@MainActivity).apply {
                    adapter = ArrayAdapter(
                        this@MainActivity, android.R.layout.simple_spinner_dropdown_item, maxLabels
                    )
                    contentDescription = "max_file_size"
                })
            })
            // restore + persist the limit choice
            val maxSpinner = (getChildAt(childCount - 1) as LinearLayout).getChildAt(1) as Spinner
            // default (if the saved value is not in the list) = position of 2048 MB
            maxSpinner.setSelection(MAX_FILE_MB.indexOf(prefs.getLong("max_file_mb", DEFAULT_MAX_FILE_MB)).let { if (it < 0) 2 else it }, false)
            // Writes the choice to preferences and to Go together. For example, position 3 gives
            // 4096 MB, which is 4294967296 bytes.
            maxSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                    val mb = MAX_FILE_MB[pos]
                    prefs.edit().putLong("max_file_mb", mb).apply()
                    Homenode.setMaxFileSize(mb * 1024 * 1024)
                }
                override fun onNothingSelected(p: AdapterView<*>?) {}
            }
            addView(hostInfo)
        }

        val linksRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(button(R.string.get_pc_app, "get_pc_app") { openUrl(PC_DOWNLOAD_URL) })
            addView(button(R.string.privacy_policy, "privacy_policy") { openUrl(PRIVACY_URL) })
        }
        val logTitle = TextView(this).apply {
            text = getString(R.string.log_title)
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, pad, 0, 0)
        }
        logView = mono(11f, "log")

        // Language picker; its listener is set in setupLanguageSpinner.
        val names = listOf(
            getString(R.string.language_system), "English", "Suomi",
            "Eesti", "Svenska"
        )
        val langSpinner = Spinner(this).apply {
            adapter = ArrayAdapter(
                this@MainActivity, android.R.layout.simple_spinner_dropdown_item, names
            )
            contentDescription = "language_picker"
        }

        // Role picker: host or remote.
        val rHost = RadioButton(this).apply {
            // Generated ids let the RadioGroup track which button is checked and let the listener
            // compare against rHost.id.
            id = View.generateViewId()
            text = getString(R.string.role_host)
            contentDescription = "role_host"
        }
        val rRemote = RadioButton(this).apply {
            id = View.generateViewId()
            text = getString(R.string.role_remote)
            contentDescription = "role_remote"
        }
        val roles = RadioGroup(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(rHost); addView(rRemote)
        }

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            @Suppress("DEPRECATION")
            val ver = packageManager.getPackageInfo(packageName, 0).versionName
            addView(TextView(this@MainActivity).apply {
                text = getString(R.string.title_header, ver)
                textSize = 20f
                setTypeface(typeface, Typeface.BOLD)
            })
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(this@MainActivity).apply {
                    text = getString(R.string.language_label)
                    setPadding(0, 0, pad / 2, 0)
                })
                addView(langSpinner)
            })
            addView(header(getString(R.string.role_title)))
            addView(roles)
            addView(TextView(this@MainActivity).apply {
                textSize = 12f
                contentDescription = "role_saved"
                // Kept in a field so updateRoleSaved can update the line later.
                roleSaved = this
            })

            // Both panels are added here. The role listener leaves exactly one of them visible.
            addView(hostPanel)
            addView(remotePanel)

            addView(linksRow)
            addView(logTitle)
            addView(logView)
        }
        val scroll = ScrollView(this).apply {
            addView(content, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        // Edge-to-edge: keep the content clear of system bars, display cutout and keyboard
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { v, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime()
            )
            // Insets from system bars, display cutout and keyboard become padding on the scroll
            // view, so the bottom grows while the keyboard is open.
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // Consuming the insets stops them from being applied a second time to the children.
            WindowInsetsCompat.CONSUMED
        }
        setContentView(scroll)

        // Back cancels pairing while it's active.
        onBackPressedDispatcher.addCallback(this, backInPairing)

        // --- role wiring ---
        roles.setOnCheckedChangeListener { _, checked ->
            val host = checked == rHost.id
            hostPanel.visibility = if (host) View.VISIBLE else View.GONE
            remotePanel.visibility = if (host) View.GONE else View.VISIBLE
            if (!host) endPairing()   // leaving host = cancel the pair window
            prefs.edit().putBoolean("host", host).apply()
            updateRoleSaved(host)
        }
        // Role resolution: explicit role extra > deep link (remote) > saved.
        val fromRole = when (intent?.getStringExtra("role")) {
            "host" -> true
            "remote" -> false
            else -> null
        }
        val startHost = when {
            fromRole != null -> fromRole
            intent?.data != null -> false               // a pair deep link lands on remote
            else -> prefs.getBoolean("host", false)
        }
        // Fires the listener above, which shows the matching panel and calls endPairing when the
        // role is remote.
        roles.check(if (startHost) rHost.id else rRemote.id)
        updateRoleSaved(startHost)

        // --- behavior ---
        rRemoteId = rRemote.id   // used by applyPairing to switch to the remote role
        roleGroup = roles
        // Selection is set before the listener so it doesn't fire during setup.
        setupLanguageSpinner(langSpinner)
        // Shows the paired-home line from preferences and starts the background lookup of this
        // device's ID.
        refreshPaired()
        // handlePairIntent only on a fresh launch, not when the activity is re-created.
        if (savedInstanceState == null) {
            handlePairIntent(intent)
        }

        // Notification permission exists only from API 33 on. Request code 1 has no handler in
        // onRequestPermissionsResult, so the result is not acted on here.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    // A new intent (e.g. a pair deep link) while the activity is open.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handlePairIntent(intent)
    }

    /**
     * post runs the first refresh right away. After that the poller repeats every second.
     */
    override fun onResume() { super.onResume(); ui.post(poller) }

    /**
     * Stops polling first, then saves whatever the user typed into target, so edited addresses
     * survive a restart.
     */
    override fun onPause() {
        ui.removeCallbacks(poller)
        Store.prefs(this).edit().putString("target", target.text.toString()).apply()
        super.onPause()
    }

    // ---- language switching ----

    private fun setupLanguageSpinner(spin: Spinner) {
        // With no app-specific locale the tags come back empty, and the lookup falls through to
        // index 0.
        val cur = AppCompatDelegate.getApplicationLocales().toLanguageTags() // e.g. "fi" or ""
        // Keeps only the first tag's language part. "fi-FI,en" gives "fi", which is index 2, and
        // an unlisted tag such as "de" gives -1, which becomes 0.
        val defIdx = LANG_TAGS.indexOf(cur.substringBefore(',').substringBefore('-')).let { if (it < 0) 0 else it }
        spin.setSelection(defIdx, false)
        spin.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                val tag = LANG_TAGS[pos]
                val desired: LocaleListCompat =
                    if (tag.isEmpty()) LocaleListCompat.getEmptyLocaleList()
                    else LocaleListCompat.forLanguageTags(tag)
                // Only apply when the locales actually change.
                val cur = AppCompatDelegate.getApplicationLocales()
                // setApplicationLocales recreates the activity. The comparison avoids that restart
                // when the spinner reports the language already in use.
                if (desired.toLanguageTags() != cur.toLanguageTags()) {
                    AppCompatDelegate.setApplicationLocales(desired)
                }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
    }

    private fun updateRoleSaved(host: Boolean) {
        // Fills role_saved with the localized name of the selected role.
        roleSaved?.text = getString(R.string.role_saved, getString(if (host) R.string.role_host else R.string.role_remote))
    }

    /**
     * Only the exact string "QR" selects the QR label. Every other source, such as "deep link",
     * gets the deep-link label.
     */
    private fun sourceLabel(src: String) =
        getString(if (src == "QR") R.string.source_qr else R.string.source_deeplink)

    private fun openUrl(url: String) {
        // If no app can open the link, a toast shows the URL instead.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        catch (e: Exception) {
            Toast.makeText(this, getString(R.string.no_browser, url), Toast.LENGTH_LONG).show()
        }
    }

    // ---- pairing (client side) -------------------------------------------

    // Called when the app is opened via a pair deep link. Validates, then runs
    // the pairing in Go.
    private fun handlePairIntent(i: Intent?) {
        // A launch without data, such as one from the launcher, returns here. Data with any scheme
        // other than homenode is ignored.
        val data = i?.data ?: return
        if (data.scheme != "homenode") return
        applyPairing(data.toString(), "deep link")
    }

    /**
     * Validates the URI and switches to the remote role even when the token turns out to be
     * missing. The actual pairing waits until the user confirms in the dialog.
     */
    private fun applyPairing(uri: String, source: String) {
        val p = parsePairUri(uri)
        if (p == null) {
            // Only the first 120 characters of a rejected URI are echoed back.
            response.text = getString(R.string.pair_invalid, sourceLabel(source), uri.take(120))
            return
        }
        // Pairing always switches to the remote role, even if set as host.
        roleGroup?.check(rRemoteId)
        // A null token means the t parameter was missing or did not match TOKEN_RE in
        // parsePairUri.
        if (p.token == null) {
            response.text = getString(R.string.pair_no_token); return
        }
        pendingPair?.dismiss()
        pendingPair = AlertDialog.Builder(this)
            .setTitle(R.string.pair_confirm_title)
            .setMessage(getString(R.string.pair_confirm_msg, shortId(p.id), p.addrs.size))
            .setPositiveButton(R.string.pair_confirm_ok) { _, _ -> doPair(p, source) }
            .setNegativeButton(R.string.cancel) { _, _ -> response.text = getString(R.string.scan_cancelled) }
            .show()
    }

    /**
     * Runs Homenode.pair on io and posts the outcome back to the main thread. Saving the peer to
     * preferences and updating target happen only when pair returns without throwing.
     */
    private fun doPair(p: PairInfo, source: String) {
        response.text = getString(R.string.pairing_in_progress)
        // Names this device to the host. trim removes the gap when either part is empty.
        val label = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        io.execute {
            // Addresses are passed one per line, the same format stored in target and
            // paired_addrs. An exception without a message is reported as "error".
            val err = try { Homenode.pair(p.addrs.joinToString("\n"), p.token, label); null }
                      catch (e: Exception) { e.message ?: "error" }
            ui.post {
                if (err != null) {
                    response.text = getString(R.string.pair_failed, err)
                } else {
                    // Setting host to false makes the next plain launch open in the remote role.
                    Store.prefs(this).edit()
                        .putString("paired_id", p.id)
                        .putString("paired_addrs", p.addrs.joinToString("\n"))
                        .putString("target", p.addrs.joinToString("\n"))
                        .putBoolean("host", false)
                        .apply()
                    target.setText(p.addrs.joinToString("\n"))
                    refreshPaired()
                    // Plural form chosen by the address count, which is also passed as the format
                    // argument.
                    response.text = resources.getQuantityString(R.plurals.paired_ok, p.addrs.size, sourceLabel(source), p.addrs.size)
                }
            }
        }
    }

    /**
     * Clears only this device's saved pairing and target. This method makes no Homenode call.
     */
    private fun forgetHome() {
        Store.prefs(this).edit()
            .remove("paired_id").remove("paired_addrs").putString("target", "").apply()
        target.setText("")
        refreshPaired()
    }

    /**
     * The paired line comes straight from preferences. The device ID comes from Go on io, and an
     * empty ID clears the line.
     */
    private fun refreshPaired() {
        val id = Store.prefs(this).getString("paired_id", null)
        pairedView.text = if (id != null) getString(R.string.paired_home, shortId(id)) else getString(R.string.not_paired)
        io.execute {
            val me = Homenode.clientPeerID()
            ui.post { deviceIdView.text = if (me.isNotEmpty()) getString(R.string.this_device_id, shortId(me)) else "" }
        }
    }

    // ---- QR scan ---------------------------------------------------------

    private fun startScan() {
        // Without camera permission this asks with request code 2 and stops.
        // onRequestPermissionsResult calls startScan again once the permission is granted.
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(android.Manifest.permission.CAMERA), 2); return
        }
        // The scan result comes back through onActivityResult, where IntentIntegrator parses it.
        IntentIntegrator(this)
            .setDesiredBarcodeFormats("QR_CODE")
            .setPrompt(getString(R.string.scan_prompt))
            .setOrientationLocked(false)
            .setBeepEnabled(false)
            .initiateScan()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Acts only on the camera request; other request codes, such as the notification request,
        // are ignored.
        if (requestCode == 2 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startScan()
    }

    // ---- pairing mode (host) ---------------------------------------------

    private fun makeQr(content: String): Bitmap {
        val size = 600
        val matrix = QRCodeWriter().encode(
            content, BarcodeFormat.QR_CODE, size, size,
            mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 2)
        )
        val px = IntArray(size * size)
        for (y in 0 until size) for (x in 0 until size)
            px[y * size + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
        return Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888)
    }

    // This phone's non-loopback, non-link-local addresses (IPv6: global unicast
    // only) as /ip4|/ip6 multiaddrs.
    private fun androidAddrs(): List<String> {
        val out = mutableListOf<String>()
        try {
            val cm = getSystemService(ConnectivityManager::class.java)
            val lp = cm.getLinkProperties(cm.activeNetwork) ?: return out
            for (la in lp.linkAddresses) {
                val a = la.address
                if (a.isLoopbackAddress || a.isLinkLocalAddress || a.isAnyLocalAddress) continue
                // substringBefore('%') removes an IPv6 scope suffix. An address with no textual
                // form is skipped.
                val host = a.hostAddress?.substringBefore('%') ?: continue
                when (a) {
                    is Inet4Address -> { out.add("/ip4/$host/tcp/4001"); out.add("/ip4/$host/udp/4001/quic-v1") }
                    is Inet6Address -> if ((a.address[0].toInt() and 0xe0) == 0x20) {
                        out.add("/ip6/$host/tcp/4001"); out.add("/ip6/$host/udp/4001/quic-v1")
                    }
                }
            }
        } catch (e: Exception) { }
        return out
    }

    /**
     * Does nothing while the host is stopped. Each call, including the Regenerate button, asks Go
     * for a new token, and clearing lastQr makes the next refresh draw it.
     */
    private fun startPairing() {
        if (!Homenode.isRunning()) return
        pairToken = Homenode.newPairToken()
        lastQr = null
        // FLAG_SECURE keeps the QR out of screenshots and the recent-apps preview while the window
        // is open.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        pairBox.visibility = View.VISIBLE
        pairStart.visibility = View.GONE
        backInPairing.isEnabled = true
        // Draws the QR at once instead of waiting up to a second for the poller.
        refreshHost()
    }

    /**
     * Runs on cancel, Back, a role change, host stop and a completed pairing. With no window open
     * it only resets the views and flags.
     */
    private fun endPairing() {
        if (pairToken != null) Homenode.clearPairToken()
        pairToken = null; lastQr = null
        qrView.setImageDrawable(null)
        pairText.text = ""
        pairBox.visibility = View.GONE
        pairStart.visibility = View.VISIBLE
        backInPairing.isEnabled = false
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
    }

    // Back cancels pairing while the QR is shown.
    private val backInPairing = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = endPairing()
    }

    /**
     * Ends the window when the host is not running or Go reports an expiry of 0. Otherwise it
     * redraws the QR only for a new URI and updates the countdown.
     */
    private fun refreshPairing(running: Boolean, fullId: String, addrs: List<String>) {
        val tok = pairToken ?: return            // QR mode inactive
        val expires = Homenode.pairTokenExpiresMs()
        if (!running || expires == 0L) { endPairing(); return }
        val uri = buildPairUri(fullId, tok, addrs)
        // With no LAN address yet, no QR or URI text is shown. The countdown still runs.
        if (uri != lastQr && addrs.isNotEmpty()) {   // stable once LAN addrs are known
            qrView.setImageBitmap(makeQr(uri)); lastQr = uri; pairText.text = uri
        }
        // Example: 90500 ms left gives 90 seconds, shown as "1:30". A deadline already in the past
        // shows 0:00, not a negative time.
        val secs = ((expires - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
        pairCountdown.text = getString(
            R.string.pair_countdown,
            android.text.format.DateUtils.formatElapsedTime(secs)
        )
    }

    // Rebuild the Paired-devices list only when the set changes.
    private fun refreshPairedDevices(running: Boolean) {
        // A stopped host uses "[]" and does not call listPaired. Unchanged JSON returns early, so
        // the per-second poll does not rebuild the views.
        val json = if (running) Homenode.listPaired() else "[]"
        if (json == lastPairedJson) return
        lastPairedJson = json
        pairedList.removeAllViews()
        // Malformed JSON is treated as an empty list.
        val arr = try { JSONArray(json) } catch (e: Exception) { JSONArray() }
        pairedTitle.text = getString(R.string.paired_devices_title, arr.length())
        // Title and empty state only while the host is running.
        pairedTitle.visibility = if (running) View.VISIBLE else View.GONE
        // A stopped host shows neither the title nor the empty-state text.
        if (running && arr.length() == 0) pairedList.addView(TextView(this).apply {
            text = getString(R.string.paired_none); textSize = 13f
        })
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val id = o.getString("id")
            // added and last_seen are passed to the date formatters, so they are read as epoch
            // milliseconds. A missing name shows as "device".
            val name = o.optString("name", "device")
            val added = o.optLong("added", 0)
            val seen = o.optLong("last_seen", 0)
            pairedList.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(this@MainActivity).apply {
                    text = getString(
                        R.string.paired_row, name, shortId(id),
                        android.text.format.DateUtils.formatDateTime(
                            this@MainActivity, added,
                            android.text.format.DateUtils.FORMAT_SHOW_DATE or android.text.format.DateUtils.FORMAT_SHOW_TIME
                        ),
                        // Counts as seen only if last_seen is more than a second after pairing.
                        if (seen > added + 1000) android.text.format.DateUtils.getRelativeTimeSpanString(seen).toString()
                        else getString(R.string.never)
                    )
                    textSize = 13f
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                // The content description carries the short ID, so each row's revoke button is
                // distinct.
                addView(button(R.string.revoke, "revoke_${shortId(id)}") { confirmRevoke(id, name) })
            })
        }
    }

    /**
     * Revokes only after confirmation. The removal runs on io, and clearing lastPairedJson forces
     * the list to be rebuilt.
     */
    private fun confirmRevoke(id: String, name: String) {
        AlertDialog.Builder(this)
            .setTitle(R.string.revoke_confirm_title)
            .setMessage(getString(R.string.revoke_confirm_msg, name, shortId(id)))
            .setPositiveButton(R.string.revoke) { _, _ ->
                io.execute {
                    Homenode.removePaired(id)
                    ui.post {
                        Toast.makeText(this, R.string.revoked_toast, Toast.LENGTH_SHORT).show()
                        lastPairedJson = null; refreshHost()
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // Notice when a device has just paired (new pair event). Shown once per
    // event, and only if the peer is still paired.
    private fun checkNewPairing() {
        // The event is a tab-separated string. It is compared as a whole against the last one
        // shown, which is stored in preferences so it is not repeated after a restart.
        val ev = Homenode.lastPairEvent()
        if (ev.isEmpty()) return
        val prefs = Store.prefs(this)
        if (prefs.getString("pair_event_seen", "") == ev) return
        // Marked as seen before parsing, so a malformed event is not re-examined every second.
        prefs.edit().putString("pair_event_seen", ev).apply()

        val parts = ev.split('\t')               // field 1 = peer ID, field 2 = name
        if (parts.size < 3) return
        val full = parts[1]
        val name = parts[2]
        // Skips the notice if the peer was already revoked before this poll saw the event.
        if (!Homenode.isPaired(full)) return
        endPairing()                             // the scanned QR was used — don't show it again
        AlertDialog.Builder(this)
            .setTitle(R.string.new_device_title)
            .setMessage(getString(R.string.new_device_msg, name, shortId(full)))
            .setPositiveButton(R.string.keep, null)
            .setNegativeButton(R.string.revoke) { _, _ ->
                io.execute { Homenode.removePaired(full); ui.post { lastPairedJson = null; refreshHost() } }
            }
            .show()
    }

    /**
     * Runs every second from the poller and after each user action. It updates the button, battery
     * card, host text, pairing QR, paired list and log in one pass.
     */
    private fun refreshHost() {
        val running = Homenode.isRunning()
        startStop.text = getString(if (running) R.string.host_stop else R.string.host_start)

        // Battery optimization card: shown while optimization is on, hidden once exempted.
        val pm = getSystemService(android.os.PowerManager::class.java)
        val exempt = pm.isIgnoringBatteryOptimizations(packageName)
        batteryCard.visibility = if (exempt) View.GONE else View.VISIBLE
        pairStart.isEnabled = running
        // Saved auto-start state of the host.
        val hostOn = Store.prefs(this).getBoolean("host_on", false)
        val info = Homenode.hostInfo()
        val stateLine = getString(
            R.string.host_state_line,
            getString(if (hostOn) R.string.on else R.string.off),
            getString(if (exempt) R.string.battery_opt_off_ok else R.string.battery_opt_on)
        )

        if (running && info.isNotEmpty()) {
            // The first line of hostInfo is taken as the full peer ID.
            val fullId = info.lines().first()
            val addrs = androidAddrs()
            refreshPairing(true, fullId, addrs)
            hostInfo.text = buildString {
                append(getString(R.string.peer_id_label)).append('\n').append(fullId)
                append("\n\n").append(getString(R.string.lan_addresses_label)).append('\n')
                // Each LAN address gets /p2p/<peer ID> appended, giving a full address a remote
                // can dial.
                append(addrs.joinToString("\n") { "$it/p2p/$fullId" })
                append("\n\n").append(stateLine)
            }
            checkNewPairing()
        } else {
            // HostService.lastError, when set, replaces the plain stopped text.
            if (pairToken != null) endPairing()           // server gone → drop the QR
            hostInfo.text =
                if (HostService.lastError != null) getString(R.string.host_error, HostService.lastError)
                else getString(R.string.host_stopped, stateLine)
        }
        refreshPairedDevices(running)
        // Replaces the log text on every refresh with the output of pollLog(0).
        logView.text = Homenode.pollLog(0)
    }

    /**
     * Stops the service with the STOP action or starts it as a foreground service with START and
     * why=ui. A refresh after 500 ms shows the new state before the next poll.
     */
    private fun toggleHost() {
        val svc = Intent(this, HostService::class.java)
        if (Homenode.isRunning()) {
            endPairing()                                  // cancel the pair window with the service
            svc.action = "com.calbetor.app.STOP"; startService(svc)
        } else {
            svc.action = "com.calbetor.app.START"; svc.putExtra("why", "ui")
            startForegroundService(svc)
        }
        ui.postDelayed({ refreshHost() }, 500)
    }

    /**
     * Tries the battery-optimization list first, then this app's details page. If both fail,
     * nothing is shown.
     */
    private fun openBatterySettings() {
        try { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
        catch (e: Exception) {
            try { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))) }
            catch (e2: Exception) { }
        }
    }

    /**
     * The target is trimmed and the message is sent as typed. Success or error text goes to
     * response, and refreshHost then updates the log.
     */
    private fun sendMessage() {
        val t = target.text.toString().trim(); val m = message.text.toString()
        response.text = getString(R.string.sending_message)
        io.execute {
            val out = try {
                getString(R.string.server_response, Homenode.sendMessage(t, m))
            } catch (e: Exception) { getString(R.string.error_prefix, e.message) }
            ui.post { response.text = out; refreshHost() }
        }
    }

    private fun pickFile() {
        // Any MIME type can be picked. The result arrives in onActivityResult under REQ_PICK_FILE.
        startActivityForResult(
            Intent(Intent.ACTION_OPEN_DOCUMENT).apply { addCategory(Intent.CATEGORY_OPENABLE); type = "*/*" },
            REQ_PICK_FILE
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // ZXing scan result comes through its own parser
        val scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (scan != null) {
            val contents = scan.contents
            // Null contents means the scan was cancelled.
            if (contents != null) applyPairing(contents, "QR")
            else response.text = getString(R.string.scan_cancelled)
            return
        }
        if (requestCode != REQ_PICK_FILE || resultCode != RESULT_OK) return
        val uri = data?.data ?: return
        val t = target.text.toString().trim()
        response.text = getString(R.string.sending_file)
        io.execute {
            val out = try {
                // The temporary copy is deleted in finally, whether sendFile succeeds or throws.
                // The size shown is read before the deletion.
                val temp = copyToCache(uri)
                try {
                    getString(R.string.server_response, Homenode.sendFile(t, temp.absolutePath)) +
                        "\n(${temp.name}, ${temp.length()} bytes)"
                } finally { temp.delete() }
            } catch (e: Exception) { getString(R.string.error_prefix, e.message) }
            ui.post { response.text = out; refreshHost() }
        }
    }

    // SAF Uri -> real file in our cache so it has a name+size
    @Throws(IOException::class)
    private fun copyToCache(uri: Uri): File {
        var name = "file.bin"
        contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) name = it.getString(0) ?: name }
        val safeName = Homenode.sanitizeFileName(name)
        val dir = File(cacheDir, "outgoing").apply { mkdirs() }
        val out = File(dir, safeName)
        contentResolver.openInputStream(uri)!!.use { input -> out.outputStream().use { input.copyTo(it) } }
        return out
    }

    /**
     * Every address ends in /p2p/<id>. token is null when the link had no valid t parameter.
     */
    data class PairInfo(val id: String, val addrs: List<String>, val token: String?)

    companion object {
        /**
         * A single thread runs all background Go calls one at a time, in the order they were
         * submitted. It is shared by every instance, so a recreated activity starts no new thread.
         */
        private val io = Executors.newSingleThreadExecutor()
        /**
         * Request code that marks file-pick results in onActivityResult.
         */
        private const val REQ_PICK_FILE = 42
        const val DEFAULT_MAX_FILE_MB = 2048L
        // Download page for the desktop client.
        const val PC_DOWNLOAD_URL = "https://product-site.example/download"
        const val PRIVACY_URL = "https://product-site.example/privacy"

        // UI language tags offered in the picker; "" = follow system.
        val LANG_TAGS = listOf("", "en", "fi", "et", "sv")

        // Values for the "max incoming file size" limit (MB).
        val MAX_FILE_MB = listOf(100L, 500L, 2048L, 4096L, 10240L)

        private val PEER_ID_RE = Regex("^(12D3KooW[1-9A-HJ-NP-Za-km-z]{44}|Qm[1-9A-HJ-NP-Za-km-z]{44})$")
        /**
         * Lowercase letters a–z and digits 2–7, 16 to 64 characters long.
         */
        private val TOKEN_RE = Regex("^[a-z2-7]{16,64}$")

        fun buildPairUri(peerId: String, token: String, addrs: List<String>): String =
            Uri.Builder().scheme("homenode").authority("pair")
                .appendQueryParameter("id", peerId)
                .appendQueryParameter("t", token)
                .apply { for (a in addrs) appendQueryParameter("a", a) }
                .build().toString()

        /**
         * Returns null unless the scheme is homenode, the host is pair, id matches PEER_ID_RE and
         * at least one usable address remains.
         */
        fun parsePairUri(s: String): PairInfo? {
            val u = try { Uri.parse(s.trim()) } catch (e: Exception) { return null }
            if (u.scheme != "homenode" || u.host != "pair") return null
            val id = u.getQueryParameter("id") ?: return null
            if (!PEER_ID_RE.matches(id)) return null
            val addrs = u.getQueryParameters("a")
                .filter { (it.startsWith("/ip4/") || it.startsWith("/ip6/")) && it.length < 200 }
                .map { it.substringBefore("/p2p/") + "/p2p/$id" }
                .take(16)
            if (addrs.isEmpty()) return null
            val token = u.getQueryParameter("t")?.takeIf { TOKEN_RE.matches(it) }
            return PairInfo(id, addrs, token)
        }

        // Last 8 characters of a peer ID, for display.
        fun shortId(id: String) = id.takeLast(8)
    }
}
