// Replacement, written for this project, of the pager library's listener, which no registry here serves.
package com.d4vidi.vp2rv.core

interface RVPagerStateListener {
    fun onPageScroll(pagesState: List<VisiblePageState>)
    fun onScrollStateChanged(rvPageScrollState: RVPageScrollState)
    fun onPageSelected(selectedPageIndex: Int)
}
