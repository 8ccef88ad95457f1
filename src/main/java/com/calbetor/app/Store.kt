/*
 * Gives the app one private preferences file, plus a folder for the core under filesDir that is
 * created again on each call. It also moves settings out of the default preferences file one time.
 * The "migrated" flag is written in the same edit as the copied values, so migrate returns at once
 * after one complete run.
 */
package com.calbetor.app

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/** The app's settings file and the folder that keeps the core's files. */
object Store {
    private const val PREFS = "homenode"
    private const val MIGRATED = "migrated"

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun dataDir(context: Context): File = File(context.filesDir, "homenode").apply { mkdirs() }

    /** Moves the settings an older install kept in the default preferences file, once. */
    fun migrate(context: Context) {
        val prefs = prefs(context)
        if (prefs.getBoolean(MIGRATED, false)) return
        val old = context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
        val edit = prefs.edit()
        for ((key, value) in old.all) {
            // A key that already exists in the new file keeps its value. Only missing keys are
            // copied, and a value of any type outside the six branches below is dropped.
            if (prefs.contains(key)) continue
            when (value) {
                is String -> edit.putString(key, value)
                is Boolean -> edit.putBoolean(key, value)
                is Int -> edit.putInt(key, value)
                is Long -> edit.putLong(key, value)
                is Float -> edit.putFloat(key, value)
                is Set<*> -> edit.putStringSet(key, value.filterIsInstance<String>().toSet())
            }
        }
        edit.putBoolean(MIGRATED, true).apply()
        // The old file is emptied after the copy is queued. Because of the flag, a later write to
        // the old file is never copied.
        old.edit().clear().apply()
    }
}
