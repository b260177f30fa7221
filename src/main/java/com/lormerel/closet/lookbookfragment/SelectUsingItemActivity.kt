/*
 * Hosts three tabbed pages for choosing an item to tag in a look: closet items, favorites, and a
 * shop category entry. The three fragments are created once in onCreate and handed out by the
 * inner PagerAdapter by position. The TabLayout and ViewPager each listen to the other, so a swipe
 * moves the tab and a tab tap moves the page. When a child activity returns RESULT_OK with the
 * matching request code, PRODUCT_ID and NAME are passed back to this activity's caller and the
 * activity finishes.
 */
package com.lormerel.closet.lookbookfragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.MenuItem

import com.lormerel.closet.R
import com.lormerel.closet.TrackingActivity
import com.lormerel.closet.shopv2.ShopV2CategoryEntryFragment
import com.lormerel.closet.shopv2.favorite.FavoriteFragment

class SelectUsingItemActivity : TrackingActivity() {
    var mClosetFragment: SelectClosetFragment? = null
    var mFavoriteFragment: FavoriteFragment? = null
    var mShopEntryFragment: ShopV2CategoryEntryFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (supportActionBar != null)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        setContentView(R.layout.activity_select_using_item)
        setTitle(R.string.tag_used_items_in_look)
        // These instances are what PagerAdapter.getItem returns, so position 0, 1 and 2 always map
        // to this closet, favorite and shop fragment.
        mClosetFragment = SelectClosetFragment()
        mFavoriteFragment = FavoriteFragment()
        mShopEntryFragment = ShopV2CategoryEntryFragment()

        // setup tabs
        val tabLayout = findViewById<TabLayout>(R.id.toolbar_tabs)
        val viewPager = findViewById<ViewPager>(R.id.main_viewpager)
        // The page count is taken from the tabs declared in the layout, so the ViewPager shows
        // exactly as many pages as there are tabs.
        val adapter = PagerAdapter(supportFragmentManager, tabLayout.tabCount)
        viewPager.adapter = adapter
        // Links the pager to the tabs: paging moves the tab indicator. The tab listener below does
        // the reverse, keeping both in step.
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        viewPager.currentItem = 0
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager.currentItem = tab.position
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    /**
     * Maps pager positions to the pre-built fragments; positions past 2 yield null, so tabNum is
     * expected to be at most three.
     */
    inner class PagerAdapter(fm: FragmentManager, private val tabNum: Int) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment? {
            return when (position) {
                0 -> mClosetFragment
                1 -> mFavoriteFragment
                2 -> mShopEntryFragment
                else -> null
            }
        }
        /**
         * Uses the tab count passed in at construction.
         */
        override fun getCount(): Int {
            return tabNum
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return when (id) {
            // The action bar's up arrow, enabled in onCreate, simply closes this screen with no
            // result set.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Only a successful result for TagItemActivity.RESULT_SELECT_USING_ITEM is forwarded. A
        // null intent, another code or a cancel leaves the activity open.
        if (resultCode == Activity.RESULT_OK && requestCode == TagItemActivity.RESULT_SELECT_USING_ITEM) {
            if (intent != null) {
                val result = Intent()
                // Both extras are copied as strings into a fresh Intent, so only PRODUCT_ID and
                // NAME reach the caller; other extras are dropped.
                result.putExtra("PRODUCT_ID", intent.getStringExtra("PRODUCT_ID"))
                result.putExtra("NAME", intent.getStringExtra("NAME"))
                setResult(Activity.RESULT_OK, result)
                finish()
            }
        }
    }
}
