/*
 * Tests how catalogue JSON reaches the list in three ways: from a local HttpServer started by
 * serve(), from the copy saveCatalogue writes to the cache directory when nothing serves, and
 * through the offline dialog's retry. They check the order and filtering of the rows, the
 * downloads label, and the launcher package and action read from the meta field.
 */
package com.elbelix.app

import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class CatalogueTest {

    /**
     * A getter, so each use reads the application Robolectric built for the current test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetFactory()

    @Test
    fun servedCatalogueFillsListNewestFirstWithoutOwnOrInstalledThemes() {
        // t.installed is installed before the fetch, so the served list drops it. The app's own
        // entry is absent as well, leaving New (time 3) before Old (time 1).
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "t.installed" })
        val server = serve(catalogue())
        val activity = try {
            start()
        } finally {
            // Stopping in finally frees port 8080 for the next test even when start() throws.
            server.stop(0)
        }
        assertEquals(listOf("New", "Old"), activity.rows())
        // 7000 is the own entry's dl_count, shown with a plus.
        assertEquals("7000+", activity.findViewById<TextView>(R.id.tv_downloads).text.toString())
        activity.findViewById<View>(R.id.apply_button).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("org.test.launcher", intent.`package`)
        assertEquals("org.test.APPLY", intent.action)
    }

    @Test
    fun lastSavedCopyIsShownWhenServerIsDown() {
        saveCatalogue(context.cacheDir, catalogue())
        // Without a server, the rows come from the saved copy. Installed stays here because this
        // test installs no t.installed, and the own entry is still left out.
        assertEquals(listOf("New", "Installed", "Old"), start().rows())
    }

    @Test
    fun metaOtherThanPackageAndActionLeavesThemUnchanged() {
        ThemeHelper.Factory.PACKAGE = "before.package"
        ThemeHelper.Factory.ACTION = "before.action"
        // One meta splits into three parts, one has no separator, and one is not base64 at all.
        // Each must leave PACKAGE and ACTION as set above while the rows still load.
        for (meta in listOf(base64("one;two;three"), base64("no separator"), "not base64!")) {
            saveCatalogue(context.cacheDir, catalogue(meta))
            assertEquals(listOf("New", "Installed", "Old"), start().rows())
            assertEquals("before.package", ThemeHelper.Factory.PACKAGE)
            assertEquals("before.action", ThemeHelper.Factory.ACTION)
        }
    }

    @Test
    fun retryInOfflineDialogFetchesAgainOnTheSameWorker() {
        val activity = start()
        // Collects live threads whose names start with pool-, the default names of Executors pool
        // threads, so a retry that made a new pool would show up as extra threads.
        val workers = { Thread.getAllStackTraces().keys.filter { it.name.startsWith("pool-") }.toSet() }
        val workersBefore = workers()
        // A null active network makes isNetworkConnected false, so apply shows the offline dialog
        // with Cancel and a retry button.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        activity.findViewById<View>(R.id.apply_button).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.cancel), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        // The server starts only after the first start(), so the first load found nothing and only
        // the retry can fill the list.
        val server = serve(catalogue())
        try {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // awaitLoad waits up to 10 s for Factory.loading to clear and runs what the worker
            // posted to the main looper.
            awaitLoad()
        } finally {
            server.stop(0)
        }
        assertEquals(listOf("New", "Installed", "Old"), activity.rows())
        assertFalse(ThemeHelper.Factory.PACKAGE.isNullOrBlank())
        assertEquals(emptySet<Thread>(), workers() - workersBefore)
    }
}
