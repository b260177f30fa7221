/*
 * Hosts a three-page social feed, a ViewPager of popular, followed and own-post fragments kept in
 * step with a TabLayout, plus a floating menu that starts a post from a collage screen, the
 * gallery or the camera. Gallery and camera results are passed to TagItemActivity as an image URI
 * string. Any OK result under the post-creation code closes the menu, switches to the own-post
 * page and reloads it. The camera flow keeps its target URI in a field saved with instance state,
 * because the capture result is read from that field rather than from the returned intent.
 */
package com.lormerel.closet.social

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.FileProvider
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.firebase.auth.FirebaseAuth
import com.lormerel.closet.Constants
import com.lormerel.closet.MainActivity
import com.lormerel.closet.R
import com.lormerel.closet.lookbookfragment.TagItemActivity

import java.io.File

class FeedHomeFragment : Fragment() {
    /**
     * URI string of the file given to the camera. It is written to the state bundle under
     * "CURRENT_PHOTO_URI_PATH" and read back in onCreate, so a recreated fragment still knows
     * where the capture went.
     */
    private var mCurrentPhotoUriPath: String? = null
    var mFollowFragment: FollowFeedFragment? = null
    var mPopularFragment: PopularFeedFragment? = null
    var mMeFragment: MyFeedFragment? = null
    /**
     * Request codes tell the flows apart in onActivityResult. RESULT_CREATE_POST is shared by the
     * collage screen and TagItemActivity, so both end the same way.
     */
    val RESULT_GALLERY = 1
    val RESULT_CAMERA = 2
    val RESULT_CREATE_POST = 3
    var mPostMenu: FloatingActionMenu? = null
    var mViewPager: ViewPager? = null

    /**
     * Hands out the fragments built in onCreate by position: 0 is popular, 1 is followed and 2 is
     * own posts. The page count comes from the tab layout, so pages line up with tabs.
     */
    inner class PagerAdapter(fm: FragmentManager, private val tabNum: Int) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment? {
            return when (position) {
                0 -> mPopularFragment
                1 -> mFollowFragment
                2 -> mMeFragment
                else -> null
            }
        }

        override fun getCount(): Int {
            return tabNum
        }
    }

    /**
     * Child fragments are taken from the restored child fragments or built here, before
     * onCreateView, so the pager adapter and onActivityResult can rely on them being non-null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mCurrentPhotoUriPath = savedInstanceState?.getString("CURRENT_PHOTO_URI_PATH")
        // When the fragment is recreated, the child manager already holds the restored feed
        // fragments. Matching them by type keeps the fields pointing at the instances the pager
        // actually shows, rather than new copies.
        for (f in childFragmentManager.fragments) {
            when (f) {
                is FollowFeedFragment -> mFollowFragment = f
                is PopularFeedFragment -> mPopularFragment = f
                is MyFeedFragment -> mMeFragment = f
            }
        }
        // Any feed fragment not restored is created fresh, so all three fields are non-null once
        // onCreate returns.
        if (mFollowFragment == null) mFollowFragment = FollowFeedFragment()
        if (mPopularFragment == null) mPopularFragment = PopularFeedFragment()
        if (mMeFragment == null) mMeFragment = MyFeedFragment()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("CURRENT_PHOTO_URI_PATH", mCurrentPhotoUriPath)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_feed_home, container, false)

        val toolBar: Toolbar = rootView.findViewById(R.id.toolbar)
        toolBar.title = ""
        // Menu clicks on this toolbar are routed to this fragment's onOptionsItemSelected, where
        // the search item is handled.
        toolBar.inflateMenu(R.menu.fragment_shop)
        toolBar.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener{
            override fun onMenuItemClick(item: MenuItem): Boolean {
                return onOptionsItemSelected(item)
            }
        })
        val mTabLayout: TabLayout = rootView.findViewById(R.id.toolbar_tabs)
        mViewPager = rootView.findViewById(R.id.main_viewpager)
        val adapter =  PagerAdapter(getChildFragmentManager(), mTabLayout.tabCount)
        mViewPager!!.adapter = adapter
        // Swiping pages updates the selected tab, and the listener added below moves the pager
        // when a tab is tapped, so the two stay in step both ways.
        mViewPager!!.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(mTabLayout))
        val mAuth = FirebaseAuth.getInstance()
        // Signed-out users start on the popular page (0), and signed-in users start on the
        // followed page (1).
        if (mAuth.currentUser == null ) {
            mViewPager!!.currentItem = 0
        } else {
            mViewPager!!.currentItem = 1
        }
        // The limit equals the tab count, for example 3, so every page stays alive and switching
        // tabs does not tear down a feed's views.
        mViewPager!!.offscreenPageLimit = mTabLayout.tabCount

        mTabLayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                mViewPager!!.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })

        mPostMenu = rootView.findViewById(R.id.create_post)

        rootView.findViewById<FloatingActionButton>(R.id.add_collage_look).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(activity, CreateCollageLookActivity::class.java)
                startActivityForResult(intent, RESULT_CREATE_POST)
            }
        })

        rootView.findViewById<FloatingActionButton>(R.id.add_from_gallery).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Without storage permission an alert is shown and no picker is launched.
                if (MainActivity.hasStorePermission(activity!!)) {
                    val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    startActivityForResult(intent, RESULT_GALLERY)
                } else {
                    MainActivity.alertPermission(activity!!)
                }
            }
        })

        rootView.findViewById<FloatingActionButton>(R.id.add_from_camera).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                var uri: Uri? = null
                if (MainActivity.hasStorePermission(activity!!)) {
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // The capture intent is only sent when some app can handle it.
                    if (intent.resolveActivity(activity!!.packageManager) != null) {
                        try {
                            // Creates an empty file in the cache directory, using
                            // Constants.getNewWEBPImagePath() as the name prefix. The file is
                            // exposed through the FileProvider whose authority is the package name
                            // plus ".provider".
                            val photoFile: File = File.createTempFile(Constants.getNewWEBPImagePath(), "",
                                    activity!!.cacheDir)
                            uri = FileProvider.getUriForFile(activity!!,
                                    activity!!.applicationContext.packageName + ".provider",
                                    photoFile)
                            mCurrentPhotoUriPath = uri.toString()
                        } catch (e: Exception) {
                            // If file creation or URI lookup fails, uri stays null and the check
                            // below keeps the camera from launching.
                            Log.e(javaClass.simpleName, "Exception when add from camera photo: " + e.message)
                        }
                        if (uri != null) {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // On Lollipop and later, the intent carries a read grant on the
                                // URI for the receiving camera app.
                                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            }
                            startActivityForResult(intent, RESULT_CAMERA)
                        }
                    }
                } else {
                    MainActivity.alertPermission(activity!!)
                }
            }
        })

        return rootView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are ignored, so mCurrentPhotoUriPath keeps its last value.
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == RESULT_GALLERY){
                if (data != null) {
                    // The picked image's URI is forwarded as a string under IMAGE_PATH.
                    // FRAGMENT_TAG carries this class's simple name for TagItemActivity. Its
                    // result returns here under RESULT_CREATE_POST.
                    val uri = data.data
                    val imageIntent = Intent(getActivity(),TagItemActivity::class.java)
                    imageIntent.putExtra("FRAGMENT_TAG", FeedHomeFragment::class.java.simpleName)
                    imageIntent.putExtra("IMAGE_PATH", uri.toString())
                    startActivityForResult(imageIntent, RESULT_CREATE_POST)
                }
            } else if (requestCode == RESULT_CAMERA) {
                // The camera result is identified by the URI stored before launch, not by data,
                // which may be null.
                if (mCurrentPhotoUriPath != null) {
                    val imageIntent = Intent(getActivity(),TagItemActivity::class.java)
                    imageIntent.putExtra("FRAGMENT_TAG", FeedHomeFragment::class.java.simpleName)
                    imageIntent.putExtra("IMAGE_PATH", mCurrentPhotoUriPath)
                    startActivityForResult(imageIntent, RESULT_CREATE_POST)
                }
            } else if (requestCode == RESULT_CREATE_POST) {
                // The fields are non-null here, since the menu is set in onCreateView and the
                // fragment in onCreate. The menu closes with animation, the pager jumps to the
                // own-post page (2), and that page reloads so the new post appears.
                mPostMenu!!.close(true)
                mViewPager!!.currentItem = 2
                mMeFragment!!.loadData()
            }
        }
    }

    /**
     * The search item opens RecommendUserActivity with OPEN_SEARCH_BAR set to true. Every other
     * item falls through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.search_shop -> {
                val searchIntent = Intent(context, RecommendUserActivity::class.java)
                searchIntent.putExtra("OPEN_SEARCH_BAR", true)
                activity!!.startActivity(searchIntent)
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Forwards scroll-to-top to the fragment on the current page. Before onCreateView sets the
     * pager, it does nothing.
     */
    fun scrollToTop() {
        if (mViewPager != null && mViewPager!!.currentItem == 0 && mPopularFragment != null) {
            mPopularFragment!!.scrollToTop()
        } else if (mViewPager != null && mViewPager!!.currentItem == 1 && mFollowFragment != null) {
            mFollowFragment!!.scrollToTop()
        } else if (mViewPager != null && mViewPager!!.currentItem == 2 && mMeFragment != null) {
            mMeFragment!!.scrollToTop()
        }
    }
}
