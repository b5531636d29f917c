/*
 * Tests the rate card MainActivity shows after a theme was applied. setUp clears the "app_data"
 * preferences, records an apply a second ago and saves a catalogue copy. Each test then starts the
 * activity and checks the card's layer. The tests cover Rate now, the two ways to slide the card
 * out, the stored values that keep it hidden, and the order in which back closes the open layers.
 */
package com.elbelix.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RatePromptTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val prefs: SharedPreferences get() = context.getSharedPreferences("app_data", Context.MODE_PRIVATE)

    /** A theme was applied a second ago, and a catalogue copy is saved. */
    @Before
    fun setUp() {
        resetFactory()
        saveCatalogue(context.cacheDir, catalogue())
        appliedBefore()
    }

    /**
     * Clears every key, writes an apply time 1000 ms before now and commits at once. It returns
     * the same editor so a test can put more keys and commit again.
     */
    private fun appliedBefore(): SharedPreferences.Editor =
        prefs.edit().clear().putLong(ThemeHelper.Factory.KEY_APPLY_TIME, System.currentTimeMillis() - 1000).also { it.commit() }

    private fun MainActivity.visibility(id: Int) = findViewById<View>(id).visibility

    /** Lets the 400 ms slide-out end. */
    private fun afterSlide() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    @Test
    fun afterApplyRateCardShowsAndRateNowOpensStoreAndCountsTap() {
        val activity = start()
        assertEquals(View.VISIBLE, activity.visibility(R.id.layer_rate))
        activity.findViewById<View>(R.id.rate_now_button).performClick()
        assertEquals("market://details?id=$OWN", shadowOf(activity).nextStartedActivity.dataString)
        // One tap takes the count from 0 to 1 and stores a rate time.
        assertEquals(1, prefs.getInt(ThemeHelper.Factory.KEY_RATE_COUNT, 0))
        assertTrue(prefs.getLong(ThemeHelper.Factory.KEY_RATE_TIME, 0) > 0)
    }

    @Test
    fun laterAndTapOutsideCardSlideItOut() {
        // The Later button and a tap on the layer around the card both close it. appliedBefore
        // resets the preferences so the second round starts like the first.
        for (closer in listOf(R.id.rate_later, R.id.layer_rate)) {
            appliedBefore()
            val activity = start()
            activity.findViewById<View>(closer).performClick()
            // The layer turns GONE only once the 400 ms slide ends, so the looper is advanced 500
            // ms first.
            afterSlide()
            assertEquals(View.GONE, activity.visibility(R.id.layer_rate))
        }
    }

    @Test
    fun manyRateTapsNewerRateOrRecentPromptKeepCardAway() {
        val now = System.currentTimeMillis()
        // Each setting alone keeps the card hidden: a rate count of 4, a rate time of now (newer
        // than the apply a second ago), or a prompt shown 60 000 ms ago.
        val keepAway = listOf<SharedPreferences.Editor.() -> Unit>(
            { putInt(ThemeHelper.Factory.KEY_RATE_COUNT, 4) },
            { putLong(ThemeHelper.Factory.KEY_RATE_TIME, now) },
            { putLong(ThemeHelper.Factory.KEY_RATE_SHOW_TIME, now - 60_000) },
        )
        for (setting in keepAway) {
            // Each round resets to one apply a second ago and then adds only its own setting.
            appliedBefore().apply(setting).commit()
            assertEquals(View.GONE, start().visibility(R.id.layer_rate))
        }
    }

    @Test
    fun backClosesRateCardThenPagerThenFinishes() {
        val activity = start()
        // The preview opens the pager while the card is still showing, so two layers are open.
        activity.findViewById<View>(R.id.preview_1).performClick()
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        afterSlide()
        assertEquals(View.GONE, activity.visibility(R.id.layer_rate))
        assertEquals(View.VISIBLE, activity.visibility(R.id.layer_full))
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertEquals(View.GONE, activity.visibility(R.id.layer_full))
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
