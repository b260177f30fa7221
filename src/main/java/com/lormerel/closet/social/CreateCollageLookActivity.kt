/*
 * Builds a collage look from closet items and shop products, then hands the composed image to a
 * post composer. Tapping an item in the pager's fragments ends in onClosetClick or onProductClick,
 * which add it to the collage view. That view reports focus changes back here, which swaps the
 * toolbar for the edit action bar. On finish, the flattened bitmap is saved to a temp file and
 * sent, with the child items as JSON, to PostComposerActivity. A successful result from that
 * screen is passed straight back to this activity's caller.
 */
package com.lormerel.closet.social

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import com.google.gson.Gson
import com.lormerel.closet.Constants
import com.lormerel.closet.DownloadImageTask
import com.lormerel.closet.MainActivity
import com.lormerel.closet.R
import com.lormerel.closet.TrackingActivity
import com.lormerel.closet.database.ClosetItem
import com.lormerel.closet.database.LookItem
import com.lormerel.closet.lookbookfragment.CollageLookView
import com.lormerel.closet.lookbookfragment.LookBookImageView
import com.lormerel.closet.lookbookfragment.OnCollageLookFocusChangeListener
import com.lormerel.closet.lookbookfragment.SelectClosetFragment
import com.lormerel.closet.shopv2.ShopV2CategoryEntryFragment
import com.lormerel.closet.shopv2.favorite.FavoriteFragment
import com.sothree.slidinguppanel.SlidingUpPanelLayout

class CreateCollageLookActivity : TrackingActivity(), OnCollageLookFocusChangeListener {
    /**
     * Called by the collage view when an item is selected, so the toolbar is hidden and the
     * per-item edit actions shown in its place.
     */
    override fun onItemGetFocus() {
        mToolbar.visibility = View.INVISIBLE
        mActionTab.visibility = View.VISIBLE
    }

    /**
     * Reverses onItemGetFocus, so exactly one of the toolbar and the action tab is visible at a
     * time.
     */
    override fun onItemLostFocus() {
        mToolbar.visibility = View.VISIBLE
        mActionTab.visibility = View.INVISIBLE
    }

    lateinit var mCollageLookView: CollageLookView
    lateinit var mSlidingUpPanelLayout: SlidingUpPanelLayout
    lateinit var mClosetFragment: SelectClosetFragment
    lateinit var mFavoriteFragment: FavoriteFragment
    lateinit var mShopEntryFragment: ShopV2CategoryEntryFragment
    lateinit var mToolbar: Toolbar
    /**
     * Bar holding the edit buttons; it starts INVISIBLE in onCreate because no collage item has
     * focus yet.
     */
    lateinit var mActionTab: LinearLayout
    lateinit var mAutoIcon: LinearLayout
    lateinit var mExitIcon: LinearLayout
    lateinit var mCutIcon: LinearLayout
    lateinit var mCloneIcon: LinearLayout
    lateinit var mFlipIcon: LinearLayout
    lateinit var mRemoveIcon: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_collage_look)

        mToolbar = findViewById(R.id.toolbar)
        mToolbar.title = getString(R.string.title_add_look_book)

        setSupportActionBar(mToolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        mToolbar.visibility = View.VISIBLE

        mActionTab = findViewById(R.id.collage_top_tab_layout)
        mActionTab.visibility = View.INVISIBLE

        val displayWidth = MainActivity.viewWidth
        val displayHeight = MainActivity.viewHeight

        // retrieve UI components
        mCollageLookView = findViewById(R.id.collage_look_image_view)
        // The collage view is initialised and given this activity as its focus listener before any
        // item can be added through the pager fragments.
        mCollageLookView.initialize()
        mCollageLookView.setOnCollageLookFocusChangeListener(this)

        mSlidingUpPanelLayout = findViewById(R.id.create_collage_look_sliding_layout)
        // The panel fills the screen height left after a square collage area of display width,
        // plus the bottom bar height, e.g. 1920 - 1080 + 150 = 990 px.
        val minPanelHeight = displayHeight - displayWidth + MainActivity.bottomBarHeight
        val tv = TypedValue()
        var panelHeight = minPanelHeight
        // If the theme defines an action bar size, it is subtracted too, e.g. 990 - 168 = 822 px;
        // otherwise the height stays at the minimum.
        if (theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            panelHeight -= TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
        }
        mSlidingUpPanelLayout.panelHeight = panelHeight

        // All three fragments must exist before the adapter is attached, because getItem returns
        // these lateinit fields rather than creating new ones.
        mClosetFragment = SelectClosetFragment()
        mFavoriteFragment = FavoriteFragment()
        mShopEntryFragment = ShopV2CategoryEntryFragment()
        // Focusing the shop search field expands the panel so the keyboard and results have room.
        mShopEntryFragment.setSearchFocusListener(object:View.OnFocusChangeListener {
            override fun onFocusChange(p0: View?, p1: Boolean) {
                if (p1) {
                    mSlidingUpPanelLayout.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
                }
            }
        })

        val tabLayout = findViewById<TabLayout>(R.id.toolbar_tabs)
        val viewPager = findViewById<ViewPager>(R.id.main_viewpager)

        // The page count comes from the tabs declared in the layout, so tabs and pages stay in
        // step.
        val adapter = PagerAdapter(
                supportFragmentManager, tabLayout.tabCount)

        viewPager.adapter = adapter
        // Syncing runs both ways: swiping updates the selected tab here, and selecting a tab moves
        // the pager in the listener below.
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        viewPager.currentItem = 0

        tabLayout.addOnTabSelectedListener(object:TabLayout.OnTabSelectedListener {
            override fun onTabSelected(p0: TabLayout.Tab) {
                viewPager.currentItem = p0.position
            }

            override fun onTabReselected(p0: TabLayout.Tab) {

            }

            override fun onTabUnselected(p0: TabLayout.Tab) {

            }

        })

        mRemoveIcon = findViewById(R.id.remove_button)
        mFlipIcon = findViewById(R.id.flip_button)
        mCloneIcon = findViewById(R.id.clone_button)
        mAutoIcon = findViewById(R.id.auto_button)
        mCutIcon = findViewById(R.id.cut_button)
        mExitIcon = findViewById(R.id.exit_button)

        // Each edit button acts on whichever collage item currently has focus; the view itself
        // tracks which one that is.
        mRemoveIcon.setOnClickListener(object:View.OnClickListener {
            override fun onClick(p0: View?) {
                mCollageLookView.removeCurrentItem()
            }
        })

        mFlipIcon.setOnClickListener(object:View.OnClickListener {
            override fun onClick(view: View) {
                mCollageLookView.flipCurrentItem()
            }

        })

        mCloneIcon.setOnClickListener(object:View.OnClickListener {
            override fun onClick(view: View) {
                mCollageLookView.cloneCurrentItem()
            }

        })

        mAutoIcon.setOnClickListener(object:View.OnClickListener {
            override fun onClick(view: View) {
                mCollageLookView.autoCropCurrentItem()
            }

        })

        mCutIcon.setOnClickListener(object:View.OnClickListener {
            override fun onClick(view: View) {
                mCollageLookView.cutCurrentItem()
            }

        })

        mExitIcon.setOnClickListener(object:View.OnClickListener {
            override fun onClick(view: View) {
                mCollageLookView.exitEditMode()
            }

        })
    }

    /**
     * Serves the three pre-built fragments by position; the tab count passed in decides how many
     * of them are shown.
     */
    inner class PagerAdapter(fm: FragmentManager, private var tabNum: Int)
        : FragmentPagerAdapter(fm) {

        /**
         * Any position other than 0, 1 or 2 yields null, so tabNum must not exceed three.
         */
        override fun getItem(position: Int): Fragment? {

            return when (position) {
                0 -> mClosetFragment
                1 -> mFavoriteFragment
                2 -> mShopEntryFragment
                else -> null
            }
        }

        override fun getCount(): Int {

            return tabNum
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add_look_book, menu)
        return true
    }

    /**
     * Up navigation closes without saving; the finish action exports the collage and the rest fall
     * to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId
        when (id) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.add_look_book_finish -> {
                // The item list is read before the image is flattened, and both go to the composer
                // together.
                val collageLookItemList = mCollageLookView.collageLookItemList
                val finalImage = mCollageLookView.getFinalImage()
                val imagePath = Constants.getInternalTempImageLocation(this)
                // The composed collage is written as WEBP to the internal temp location, and only
                // that path is passed in the intent, not the bitmap.
                Constants.saveBitmapToFile(this, finalImage, imagePath, Bitmap.CompressFormat.WEBP)
                val intent = Intent(this, PostComposerActivity::class.java)
                intent.putExtra("IMAGE_PATH", imagePath)
                // Child items are serialised with Gson so the composer can rebuild the combined
                // look from a string extra.
                intent.putExtra("COMBINE_LOOK_CHILD_ITEMS", Gson().toJson(collageLookItemList))
                intent.putExtra("LOOK_TYPE", LookItem.COMBINE_TYPE)
                // RESULT_EDIT is the request code that onActivityResult uses to close this screen
                // once posting succeeds.
                startActivityForResult(intent, RESULT_EDIT)

                return true
            }
            else ->
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item)
        }

    }

    /**
     * Closet items are added to the collage view directly, with no download step.
     */
    fun onClosetClick(closetItem: ClosetItem) {
        mCollageLookView.addItem(closetItem)
    }

    /**
     * Downloads the product image to a temp file first, because the collage view takes a local
     * path in ProductItem.
     */
    fun onProductClick(productId: String, imageUrl: String, name: String) {

        val imagePath = Constants.getInternalTempImageLocation(this)
        val task = DownloadImageTask(this, imageUrl, imagePath,
                object:DownloadImageTask.TaskListener {
                    override fun onFinished(path: String?) {
                        // A null path means the download produced no file, so nothing is added.
                        if (path != null) {
                            val productItem = LookBookImageView.ProductItem()
                            productItem.productId = productId
                            productItem.name = name
                            productItem.imagePath = path
                            mCollageLookView.addProductItem(productItem)
                        }
                    }
        })

        // The download runs through the task; the listener above adds the item only when it
        // finishes.
        task.execute()
    }

    /**
     * Back first collapses an expanded panel; only a second press, with the panel not expanded,
     * leaves the activity.
     */
    override fun onBackPressed() {

        // collapse the sliding panel first if it is expanded
        if (mSlidingUpPanelLayout.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            mSlidingUpPanelLayout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        } else
            super.onBackPressed()
    }

    /**
     * Results are handled only for RESULT_OK; a cancelled or failed child leaves the collage
     * unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // A successful post is passed through unchanged to this activity's caller, and
                // this screen then closes.
                RESULT_EDIT -> {
                    setResult(Activity.RESULT_OK, data)
                    finish()
                }
                // The returned IMAGE_PATH extra goes in as the imageUrl argument of
                // onProductClick, so it is downloaded like any product image.
                RESULT_SELECT_USING_ITEM -> {
                    if (data != null) {
                        val productId = data.getStringExtra("PRODUCT_ID")
                        val name = data.getStringExtra("NAME")
                        val imagePath = data.getStringExtra("IMAGE_PATH")
                        onProductClick(productId, imagePath, name)
                    }
                }
                // The cut screen returns the path of the cropped image, which replaces the current
                // item's image through setCutResult.
                RESULT_CROP -> {
                    if (data != null) {
                        val resultPath = data.getStringExtra("IMAGE_PATH")
                        mCollageLookView.setCutResult(resultPath)
                    }
                }
            }
        }
    }

    /**
     * Request codes for the child activities started here; the private setters mean only this
     * class can change them.
     */
    companion object {
        var RESULT_EDIT = 1
            private set
        var RESULT_SELECT_USING_ITEM = 2
            private set
        var RESULT_CROP = 3
            private set
    }
}
