// Replacement, written for this project, of the pager library's scroll state, which no registry here serves.
package com.d4vidi.vp2rv.core

enum class RVPageScrollState { IDLE, DRAGGING, SETTLING }
