/*
 * Sets up the app's main screen: a bottom tab bar built from a menu resource, with one fragment
 * per tab kept inside a single container. Selecting a tab calls replaceFragment, which hides the
 * previously shown fragment and shows or adds the chosen one by its class-name tag.
 * lastFragmentTag records which fragment is current, and back handling and getCurrentFragment both
 * read it. The companion object holds the measured container and bar sizes, read through static
 * accessors, along with image-loader setup and storage-permission helpers.
 */
package com.lormerel.closet

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.TabLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.view.Menu
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.QueueProcessingType
import com.lormerel.closet.calendarfragment.CalendarActivity
import com.lormerel.closet.closetfragment.ClosetFragment
import com.lormerel.closet.database.FavoriteItem
import com.lormerel.closet.lookbookfragment.LookBookFragment
import com.lormerel.closet.morefragment.MoreFragment
import com.lormerel.closet.settingsfragment.SettingsActivity
import com.lormerel.closet.shopv2.FavoriteTabFragment
import com.lormerel.closet.shopv2.shopstyle.ShopStyleUtils
import com.lormerel.closet.social.FeedHomeFragment
import com.lormerel.closet.social.SocialUtils

import org.opencv.android.OpenCVLoader

/**
 * Fragment visibility is tracked by tag, so each fragment's class simpleName must stay unique
 * among the tabs.
 */
class MainActivity : TrackingActivity() {


    /**
     * Container whose measured width and height are copied into viewWidth and viewHeight.
     */
    private var mFragmentContainer: FrameLayout? = null
    private var mBottomBar: TabLayout? = null
    //FRAGMENTS

    private var mFeedHomeFragment : FeedHomeFragment? = null
    private var mClosetFragment: ClosetFragment? = null
    private var mLookBookFragment: LookBookFragment? = null
    private var mFavoriteTabFragment: FavoriteTabFragment? = null
    private var mMoreFragment: MoreFragment? = null

    /**
     * Tag of the fragment last passed to replaceFragment. The empty string means nothing has been
     * shown yet, so a lookup with it finds no fragment.
     */
    private var lastFragmentTag: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {

        // These calls run before super.onCreate, which is where the fragment manager re-creates
        // saved fragments, so restored fragments find the loader, folders and database already set
        // up.
        OpenCVLoader.initDebug()
        initImageLoader(this)
        Constants.createImageFolder(this)
        Constants.initRealmFirstLaunch(this)
        ShopStyleUtils.init(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mFeedHomeFragment = FeedHomeFragment()
        mClosetFragment = ClosetFragment()
        mLookBookFragment = LookBookFragment()
        mFavoriteTabFragment = FavoriteTabFragment()
        mMoreFragment = MoreFragment()

        mFragmentContainer = findViewById(R.id.fragment_container) as FrameLayout
        // Creating our own bottom bar build on TabLayout
        mBottomBar = findViewById(R.id.bottom_tab_main) as TabLayout
        // Creating/inflating our menus. We want to avoid using structure of ToolBar, so we're using PopupMenu to
        // manually inflate them. Parameter "anchor" is null because we're not really showing. PopupMenu is Context
        // dependent just as a natural menu so it has the same structure and functionality as a Menu
        val menu : Menu = android.widget.PopupMenu(this, null).menu
        // Tabs follow the menu item order, so BOTTOM_TAB_FAVORITE and getTabAt(0) in onBackPressed
        // both depend on that order in bottom_navigation_main.
        menuInflater.inflate(R.menu.bottom_navigation_main, menu)
        val size: Int = menu.size()
        for (i in 0..size-1) {
            val tab: TabLayout.Tab = mBottomBar!!.newTab().setCustomView(R.layout.bottom_tab_custom_view)
            val tabText: TextView = tab.customView!!.findViewById(R.id.tab_text) as TextView
            tabText.text = menu.getItem(i).title
            val tabIcon: ImageView = tab.customView!!.findViewById(R.id.tab_icon) as ImageView
            tabIcon.setImageDrawable(menu.getItem(i).icon)
            // imageTintList exists only from API 21. On older versions the icon keeps the
            // drawable's own colours, while the text colour still comes from the layout.
            if (Build.VERSION.SDK_INT>=21) {
                (tab.customView!!.findViewById(R.id.tab_icon) as ImageView).imageTintList = ContextCompat.getColorStateList(this, R.color.bottom_tab_text_selector)
            }
            // The menu item id becomes the tab's tag, and the listener below switches on it to
            // pick the fragment.
            tab.tag = menu.getItem(i).itemId
            mBottomBar!!.addTab(tab)
        }
        // Height is 0 until the bar has been laid out. post defers the read until after the
        // pending layout pass.
        mBottomBar!!.post {
            bottomBarHeight = mBottomBar!!.height
        }
        // The listener is attached after the tabs are added, so adding the first tab selects it
        // without firing onTabSelected. The feed is therefore shown by the explicit
        // replaceFragment call further down.
        mBottomBar!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabSelected(tab: TabLayout.Tab) {
                val tag: Int = tab.tag as Int
                if (tag == R.id.nav_feed) {
                    replaceFragment(mFeedHomeFragment!!, FeedHomeFragment::class.java.simpleName)

                } else if (tag == R.id.nav_closet) {
                    replaceFragment(mClosetFragment!!, ClosetFragment::class.java.simpleName)

                } else if (tag == R.id.nav_look_book) {
                    replaceFragment(mLookBookFragment!!, LookBookFragment::class.java.simpleName)

                } else if (tag == R.id.nav_favorite) {
                    replaceFragment(mFavoriteTabFragment!!, FavoriteTabFragment::class.java.simpleName)

                } else if (tag == R.id.nav_more) {
                    replaceFragment(mMoreFragment!!, MoreFragment::class.java.simpleName)
                }

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            // Tapping the active tab again scrolls to the top, but only on the feed and favorites
            // tabs. The other tabs ignore a reselect.
            override fun onTabReselected(tab: TabLayout.Tab) {
                val tag: Int = tab.tag as Int
                if (tag == R.id.nav_feed) {
                    mFeedHomeFragment!!.scrollToTop()
                } else if (tag == R.id.nav_favorite) {
                    mFavoriteTabFragment!!.scrollToTop()
                }
            }
        })
        mFragmentContainer!!.post {
            viewHeight = mFragmentContainer!!.height
            viewWidth = mFragmentContainer!!.width
        }

        if (savedInstanceState != null) {
           // On recreation the fragment manager has already re-added the tagged fragments, so
           // adding them again would stack duplicates. The feed and favorites fields are pointed at
           // the restored instances when present, and lastFragmentTag and the selected tab are read
           // from the saved state.
           mFeedHomeFragment = supportFragmentManager.findFragmentByTag(FeedHomeFragment::class.java.simpleName) as? FeedHomeFragment ?: mFeedHomeFragment
           mFavoriteTabFragment = supportFragmentManager.findFragmentByTag(FavoriteTabFragment::class.java.simpleName) as? FavoriteTabFragment ?: mFavoriteTabFragment
           lastFragmentTag = savedInstanceState.getString("lastFragmentTag") ?: ""
           // Selecting a tab here runs onTabSelected, which shows the restored fragment by tag.
           // The fresh instance held in the field is not added. If the saved position is 0, that
           // tab is already selected, so only onTabReselected fires.
           mBottomBar!!.getTabAt(savedInstanceState.getInt("selectedTab"))?.select()
           return // avoid duplicate adding fragment here
        }

        replaceFragment(mFeedHomeFragment!!, FeedHomeFragment::class.java.simpleName)

        // When launched with this extra, the activity first shows the feed and then opens the
        // calendar screen on top of it.
        if (intent.getStringExtra("FRAGMENT_TAG") == CalendarActivity::class.java.simpleName) {
            startActivity(Intent(this, CalendarActivity::class.java))
        }
        SettingsActivity.setDefaultDailyAlarm(this)

        // Only asks for the permission if it is missing. The answer arrives later through the
        // activity's permission callback.
        requireStorePermission(this)
        FavoriteItem.syncFavoriteShopItemEntries(this)
        // Keeps the set of followed users current, so follow buttons show the real state.
        SocialUtils.subscribeFollowingUsers(applicationContext)

        // do these at the last !
        Rating.onAppLaunch(this)

    }

    /**
     * Sizes are read again on each resume, after the post callbacks in onCreate have stored their
     * first values.
     */
    override fun onResume() {
        super.onResume()
        viewHeight = mFragmentContainer!!.height
        viewWidth = mFragmentContainer!!.width
        bottomBarHeight = mBottomBar!!.height
    }

    /**
     * Saves the tag and tab position that the restore branch in onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("lastFragmentTag", lastFragmentTag)
        outState.putInt("selectedTab", mBottomBar!!.selectedTabPosition)
    }


    /**
     * Closet and look book fragments may consume back themselves, for example to close an inner
     * view. Any other non-feed tab goes back to the first tab. Only the feed, or no current
     * fragment at all, falls through to the default behaviour, which closes the activity.
     */
    override fun onBackPressed() {
        val currentFragment: Fragment? = supportFragmentManager.findFragmentByTag(lastFragmentTag)
        if (currentFragment != null) {
            if (currentFragment is ClosetFragment && currentFragment.onBackPressed()){
                return
            }
            if (currentFragment is LookBookFragment && currentFragment.onBackPressed()) {
                return
            }
            if (currentFragment is FeedHomeFragment) {
                // exit app
            } else { // switch to default home tab
                val mainTab: TabLayout.Tab = mBottomBar!!.getTabAt(0)!!
                mainTab.select()
                return
            }
        }
        return super.onBackPressed()
    }

    /**
     * Fragments are hidden rather than removed, so their views and state survive tab switches. For
     * example, going from closet to feed hides ClosetFragment and shows the existing
     * FeedHomeFragment, and adds FeedHomeFragment only if its tag was never found.
     */
    private fun replaceFragment(fragment: Fragment, fragmentTag: String) {
        val transaction : FragmentTransaction = supportFragmentManager.beginTransaction()
        if (lastFragmentTag != null) {
            val lastFragment : Fragment? = supportFragmentManager.findFragmentByTag(lastFragmentTag)
            if (lastFragment != null) {
                transaction.hide(lastFragment)
            }
        }
        val oldFragment: Fragment? = supportFragmentManager.findFragmentByTag(fragmentTag)
        if (oldFragment != null) {
            transaction.show(oldFragment)
        } else {
            transaction.add(R.id.fragment_container, fragment, fragmentTag)
        }
        // commit() schedules the transaction rather than running it at once. Until it executes,
        // findFragmentByTag may not yet find a newly added fragment, even though lastFragmentTag
        // already names it.
        transaction.commit()
        lastFragmentTag = fragmentTag
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Returns whichever fragment replaceFragment last made visible, or null before the first
     * transaction has run.
     */
    fun getCurrentFragment(): Fragment? {
        return supportFragmentManager.findFragmentByTag(lastFragmentTag)
    }

    /**
     * Hides the badge_icon view inside the favorites tab's custom view. It does nothing if that
     * tab or its view is absent.
     */
    fun removeFavoriteBadge() {
        val tabFavorite: TabLayout.Tab? = mBottomBar!!.getTabAt(BOTTOM_TAB_FAVORITE)
        if (tabFavorite != null && tabFavorite.customView != null) {
            val badge: View = tabFavorite.customView!!.findViewById(R.id.badge_icon)
            badge.visibility = View.GONE
        }
    }

    /**
     * Mirror of removeFavoriteBadge that makes the same badge view visible again.
     */
    fun showFavoriteBadge() {
        val tabFavorite: TabLayout.Tab? = mBottomBar!!.getTabAt(BOTTOM_TAB_FAVORITE)
        if (tabFavorite != null && tabFavorite.customView != null) {
            val badge: View = tabFavorite.customView!!.findViewById(R.id.badge_icon)
            badge.visibility = View.VISIBLE
        }
    }

    /**
     * Tab indices match positions in the menu resource: feed 0, closet 1, then 2, favorite 3 and
     * more 4.
     */
    companion object {

        private val BOTTOM_TAB_FEED = 0
        private val BOTTOM_TAB_CLOSET = 1
        private val BOTTOM_TAB_CALENDAR = 2
        private var BOTTOM_TAB_FAVORITE = 3
        private val BOTTOM_TAB_MORE = 4

        val MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 0

        /**
         * Shared pixel sizes, written by MainActivity after layout and on resume. They stay 0
         * until the first layout pass has completed.
         */
        @JvmStatic var bottomBarHeight: Int = 0
        @JvmStatic var viewHeight: Int = 0
        @JvmStatic var viewWidth: Int = 0

        /**
         * Safe to call repeatedly, because isInited returns early after the first configuration.
         */
        fun initImageLoader(context: Context) {
            val imageLoader = ImageLoader.getInstance()
            if (imageLoader.isInited()) {
                return
            }
            val config = ImageLoaderConfiguration.Builder(context)
            // Loader threads run at NORM_PRIORITY minus 2, which is 5 − 2 = 3, so image decoding
            // yields to the UI thread.
            config.threadPriority(Thread.NORM_PRIORITY - 2)
            config.denyCacheImageMultipleSizesInMemory()
            config.diskCacheFileNameGenerator(Md5FileNameGenerator())
            config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
            // LIFO loads the most recently requested image first, so images just scrolled into
            // view appear before older queued ones.
            config.tasksProcessingOrder(QueueProcessingType.LIFO)
            ImageLoader.getInstance().init(config.build())
        }

        /**
         * Passes request code 0 so the permission result can be matched to this request.
         */
        fun requireStorePermission(activity: Activity) {
            if (!hasStorePermission(activity)) {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        MainActivity.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)

                // MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
        }

        fun hasStorePermission(activity: Activity) : Boolean {
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED
        }

        /**
         * Shows a dialog whose single button opens this app's system details page, where storage
         * access can be granted by hand.
         */
        fun alertPermission(context: Context) {
            android.support.v7.app.AlertDialog.Builder(context)
                    .setMessage(R.string.need_storage_permission)
                    .setNeutralButton(R.string.button_need_storage_permission, object : DialogInterface.OnClickListener{
                        override fun onClick(di: DialogInterface, i: Int) {
                            val intent: Intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName))
                            context.startActivity(intent)
                        }
                    }).show()
        }

    }


}
