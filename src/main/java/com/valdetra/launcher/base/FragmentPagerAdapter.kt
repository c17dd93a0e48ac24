/*
 * Feeds ViewPager2 a fixed list: the count is the list's size and each position returns the
 * instance at that index, so the list's order is the page order.
 */
package com.valdetra.launcher.base

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/** The host's pages, in the order of the list. */
class FragmentPagerAdapter(private val fragments: List<Fragment>, activity: FragmentActivity) :
    FragmentStateAdapter(activity) {

    override fun getItemCount(): Int = fragments.size

    override fun createFragment(position: Int): Fragment = fragments[position]
}
