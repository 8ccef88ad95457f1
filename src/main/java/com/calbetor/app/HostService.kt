/*
 * Runs the core's host inside a foreground service and turns the core's pairing callbacks into
 * notifications. onCreate has to run first, because it creates both channels and gives the core
 * its data dir and its pair listener. onStartCommand then picks a path from the intent. startHost
 * saves "host_on" as true and queues the start on the io thread, which reports back through the
 * host notification and lastError. Every core start and stop call goes through that one thread, so
 * the calls run in the order they were queued.
 */
package com.calbetor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

import homenode.Homenode
import homenode.PairListener

import java.util.concurrent.Executors

/**
 * Keeps the host running in the foreground. START starts it, STOP stops it; when the system
 * restarts the sticky service without an intent, the saved "host_on" state starts it again.
 */
class HostService : Service() {

    /**
     * One thread keeps a queued start and a queued stop in order. shutdown in onDestroy still lets
     * a stop queued just before it run to the end.
     */
    private val io = Executors.newSingleThreadExecutor()
    private lateinit var notifications: NotificationManager

    override fun onCreate() {
        super.onCreate()
        notifications = getSystemService(NotificationManager::class.java)
        notifications.createNotificationChannel(NotificationChannel(
            CHANNEL_HOST, getString(R.string.notif_channel_host), NotificationManager.IMPORTANCE_LOW))
        notifications.createNotificationChannel(NotificationChannel(
            CHANNEL_PAIR, getString(R.string.notif_channel_pair), NotificationManager.IMPORTANCE_DEFAULT))
        Homenode.setClientDataDir(Store.dataDir(this).absolutePath)
        // The notification ID is the hash of the peer ID, so a second pairing by the same peer
        // replaces that peer's earlier notice instead of adding a new one.
        Homenode.setPairListener(PairListener { peerID, deviceName ->
            notifications.notify(peerID.hashCode(), notification(CHANNEL_PAIR,
                getString(R.string.notif_new_device, deviceName, MainActivity.shortId(peerID))))
        })
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                // The flag is cleared before stopping. A later system restart without an intent
                // then reads it as off and stops at once.
                Store.prefs(this).edit().putBoolean("host_on", false).apply()
                io.execute { Homenode.stopHost() }
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            // A restart by the system comes without an intent: start again if the host was on.
            null -> if (!Store.prefs(this).getBoolean("host_on", false)) {
                stopSelf(); return START_NOT_STICKY
            }
        }
        // Reached for any action except STOP, and for a restart without an intent when host_on is
        // true.
        startHost()
        return START_STICKY
    }

    private fun startHost() {
        // Shows "starting" at once. The io task later posts its result under the same ID, which
        // replaces this text.
        startForeground(ID_HOST, notification(CHANNEL_HOST, getString(R.string.notif_host_starting)))
        Store.prefs(this).edit().putBoolean("host_on", true).apply()
        val label = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        io.execute {
            val text = try {
                // The isRunning check means a repeated start command, or a restart while the core
                // still runs, does not start the host a second time.
                if (!Homenode.isRunning()) Homenode.startHost(label, 0)
                lastError = null
                getString(R.string.notif_host_running)
            } catch (e: Exception) {
                // An exception with no message still sets a non-null lastError, so null keeps
                // meaning that the last start went well.
                lastError = e.message ?: "error"
                getString(R.string.notif_host_failed, lastError)
            }
            notifications.notify(ID_HOST, notification(CHANNEL_HOST, text))
        }
    }

    private fun notification(channel: String, text: String): Notification =
        Notification.Builder(this, channel)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .build()

    override fun onDestroy() {
        io.shutdown()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_STOP = "com.calbetor.app.STOP"
        private const val CHANNEL_HOST = "host"
        private const val CHANNEL_PAIR = "pair"
        private const val ID_HOST = 1

        /** The core's message when the host last failed to start; null after a good start. */
        @Volatile
        var lastError: String? = null
    }
}
