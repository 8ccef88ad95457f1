package com.calbetor.app

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsTheScreen() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val found = ArrayList<View>()
        a.window.decorView.findViewsWithText(found, "role_saved", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        assertEquals("Saved role: Remote", (found[0] as TextView).text.toString())
    }
}
