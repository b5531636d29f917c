// Replacement, written for this project, of the pager library's page state, which no registry here serves.
package com.d4vidi.vp2rv.core

import android.view.View

/** A page on screen: its adapter index, its view, and how far it is from the settled place, in pages. */
class VisiblePageState(val index: Int, val view: View, val distanceToSettled: Float)
