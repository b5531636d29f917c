// Replacement, written for this project, of the pager library's snap helper, which no registry here serves:
// RecyclerView's PagerSnapHelper snaps one page at a time, and a scroll listener reports to the listener.
package com.d4vidi.vp2rv.core

import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

class RVPagerSnapHelperListenable {

    fun attachToRecyclerView(recyclerView: RecyclerView, listener: RVPagerStateListener) {
        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var selected = RecyclerView.NO_POSITION

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                listener.onScrollStateChanged(
                    when (newState) {
                        RecyclerView.SCROLL_STATE_DRAGGING -> RVPageScrollState.DRAGGING
                        RecyclerView.SCROLL_STATE_SETTLING -> RVPageScrollState.SETTLING
                        else -> RVPageScrollState.IDLE
                    }
                )
                val snapView = snapHelper.findSnapView(recyclerView.layoutManager) ?: return
                val index = recyclerView.getChildAdapterPosition(snapView)
                if (newState == RecyclerView.SCROLL_STATE_IDLE && index != selected) {
                    selected = index
                    listener.onPageSelected(index)
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val width = recyclerView.width.toFloat()
                listener.onPageScroll((0 until recyclerView.childCount).map {
                    val view = recyclerView.getChildAt(it)
                    VisiblePageState(recyclerView.getChildAdapterPosition(view), view, view.left / width)
                })
            }
        })
    }
}
