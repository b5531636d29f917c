/*
 * Builds a ThemeHelper over this activity in onCreate and hands it each back press, using the
 * default back handling only when handleBackPressed returns false.
 */
package com.elbelix.app

import android.app.Activity
import android.os.Bundle

class MainActivity : Activity() {

    private lateinit var themeHelper: ThemeHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        themeHelper = ThemeHelper(this)
        themeHelper.create()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!themeHelper.handleBackPressed()) {
            super.onBackPressed()
        }
    }
}
