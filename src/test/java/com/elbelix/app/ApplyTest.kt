/*
 * Robolectric tests of the apply, rate, share and info buttons and of a theme row tap. Each test
 * builds a MainActivity with start(), clicks views and checks the intents Robolectric recorded,
 * the latest AlertDialog, the clipboard and the "app_data" preferences. setUp resets the shared
 * Factory fields before every test. Tests that need a launcher call withLauncher, and install
 * packages or save a catalogue, before start().
 */
package com.elbelix.app

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ApplyTest {

    @Before
    fun setUp() = resetFactory()

    /**
     * Sets the launcher package and apply action. Without it both stay empty after resetFactory,
     * and the first test expects apply to show the internet notice instead of starting anything.
     */
    private fun withLauncher() {
        ThemeHelper.Factory.PACKAGE = "org.test.launcher"
        ThemeHelper.Factory.ACTION = "org.test.APPLY"
    }

    /**
     * performClick runs the view's click listener at once on the test thread, so the checks after
     * a tap see its result.
     */
    private fun MainActivity.tap(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun applyWithoutPackageWhenConnectedShowsNoticeWithOkAlone() {
        val activity = start()
        activity.tap(R.id.apply_button)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.dialog_internet_text_summary), shadowOf(dialog).message.toString())
        // The test expects the negative button to exist but be hidden, so its visibility is
        // checked rather than its absence.
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).visibility)
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
    }

    @Test
    fun applyStartsLauncherActionRecordsApplyAndFinishes() {
        withLauncher()
        val activity = start()
        val prefs = activity.getSharedPreferences("app_data", Context.MODE_PRIVATE)
        // A count of 2 stored before the tap lets the test see apply set it back to 0, as asserted
        // below.
        prefs.edit().putInt(ThemeHelper.Factory.KEY_RATE_COUNT, 2).apply()
        activity.tap(R.id.apply_button)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("org.test.APPLY", intent.action)
        assertEquals("org.test.launcher", intent.`package`)
        assertEquals(OWN, intent.getStringExtra("package"))
        assertTrue(prefs.getLong(ThemeHelper.Factory.KEY_APPLY_TIME, 0) > 0)
        assertEquals(0, prefs.getInt(ThemeHelper.Factory.KEY_RATE_COUNT, -1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun applyThatNoActivityAnswersOffersInstallWhoseYesOpensStoreAndCopiesPackage() {
        withLauncher()
        val activity = start()
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // no installed activity answers, so the apply intent fails and the install offer appears
        // instead of the activity finishing.
        shadowOf(activity.application).checkActivities(true)
        activity.tap(R.id.apply_button)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.dialog_noapp_summary), shadowOf(dialog).message.toString())
        assertFalse(activity.isFinishing)
        // Checking is turned off again so the store intent from the Yes button is recorded instead
        // of failing the same way.
        shadowOf(activity.application).checkActivities(false)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // idle drains the main looper, so work the click posted has run before the intent and the
        // clip are read.
        idle()
        assertEquals("market://details?id=org.test.launcher", shadowOf(activity).nextStartedActivity.dataString)
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(OWN, clip.getItemAt(0).text.toString())
    }

    @Test
    fun applyButtonReadsApplyWhenLauncherIsInstalled() {
        withLauncher()
        // The launcher is installed before start(); with it the button reads text_apply, while
        // MainActivityTest expects text_apply_toi when no launcher is set.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "org.test.launcher" })
        val activity = start()
        assertEquals(activity.getString(R.string.text_apply), activity.findViewById<TextView>(R.id.apply_button).text.toString())
    }

    @Test
    fun rateShareInfoAndThemeRowOpenTheirPages() {
        saveCatalogue(RuntimeEnvironment.getApplication().cacheDir, catalogue())
        val activity = start()
        // The shadow keeps started intents in order and each nextStartedActivity call takes the
        // next one, so the taps below must stay in this order.
        val shadow = shadowOf(activity)
        activity.tap(R.id.rate_button)
        assertEquals("market://details?id=$OWN", shadow.nextStartedActivity.dataString)
        activity.tap(R.id.share_button)
        val chooser = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("https://play.google.com/store/apps/details?id=$OWN"))
        activity.tap(R.id.info_button)
        assertEquals("https://app-info.example/", shadow.nextStartedActivity.dataString)
        // Child 0 is the header. With the saved catalogue the rows read New, Installed, Old, so
        // child 1 is New, whose pack is t.new.
        activity.findViewById<RecyclerView>(R.id.recy).getChildAt(1).performClick()
        assertEquals("market://details?id=t.new", shadow.nextStartedActivity.dataString)
    }
}
