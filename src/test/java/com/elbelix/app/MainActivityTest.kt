/*
 * Checks MainActivity's first screen when no catalogue can be had, and the path from a preview to
 * the full-screen pager and back. Each test uses a fresh activity from start() after resetFactory.
 */
package com.elbelix.app

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = resetFactory()

    @Test
    fun startsWithHeaderAndEmptyRowWhenNoCatalogueCanBeHad() {
        val activity = start()
        // 500 is the downloads value resetFactory sets, shown with a plus.
        assertEquals("500+", activity.findViewById<TextView>(R.id.tv_downloads).text.toString())
        assertEquals(activity.getString(R.string.text_apply_toi), activity.findViewById<TextView>(R.id.apply_button).text.toString())
        assertEquals(listOf(activity.getString(R.string.text_empty)), activity.rows())
    }

    @Test
    fun previewOpensPagerAtItsPageAndPageTapClosesIt() {
        val activity = start()
        val layer = activity.findViewById<View>(R.id.layer_full)
        val pager = activity.findViewById<RecyclerView>(R.id.recy_pager)
        activity.findViewById<View>(R.id.preview_2).performClick()
        // idle drains the main looper before the layer and the pager position are read.
        idle()
        assertEquals(View.VISIBLE, layer.visibility)
        // preview_2 is expected to open the pager at index 1, the second page, and tapping the
        // page on screen is expected to close the layer.
        assertEquals(1, (pager.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        pager.getChildAt(0).performClick()
        assertEquals(View.GONE, layer.visibility)
    }
}
