/*
 * Shows one shop product, taken from the launching intent either as a JSON string or as an id to
 * fetch; both paths end in renderView once a product with a description is available. renderView
 * fills the text views, builds an image pager whose current page is kept in mSelectedImageIndex,
 * and binds a custom tabs service so the product link can be pre-loaded. The add-to-closet button
 * downloads the selected image and passes it, with the product as JSON, to CropImageActivity. The
 * link button opens clickUrl in a custom tab when a session is ready, or in WebViewActivity
 * otherwise. The favorite menu item toggles the product in FavoriteItem and broadcasts
 * FAVORITE_UPDATE.
 */
package com.lormerel.closet.shopv2

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.support.customtabs.CustomTabsClient
import android.support.customtabs.CustomTabsIntent
import android.support.customtabs.CustomTabsServiceConnection
import android.support.customtabs.CustomTabsSession
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.lormerel.closet.Constants
import com.lormerel.closet.DownloadImageTask
import com.lormerel.closet.MainActivity
import com.lormerel.closet.R
import com.lormerel.closet.TrackingActivity
import com.lormerel.closet.WebViewActivity
import com.lormerel.closet.closetfragment.CropImageActivity
import com.lormerel.closet.data.ShopAPI
import com.lormerel.closet.database.FavoriteItem
import com.lormerel.closet.shopv2.shopstyle.ShopStyleUtils

import java.util.ArrayList

class SingleShopItemActivity : TrackingActivity() {

    /**
     * Assigned only in loadFromJson or in the fetch success callback, so renderView and the click
     * listeners that read it can only run after one of those has succeeded.
     */
    lateinit var mShopProduct: ShopAPI.ShopProduct
    /**
     * Starts as the PRODUCT_ID extra and is replaced by the parsed product's id when JSON is
     * given; it is the key for FavoriteItem lookups and for refetching.
     */
    private var mProductId: String? = null
    private val CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome"
    private var mCustomTabsClient: CustomTabsClient? = null
    private var mCustomTabsSession: CustomTabsSession? = null
    /**
     * Holds the result of bindCustomTabsService: true only when the service in
     * CUSTOM_TAB_PACKAGE_NAME could be bound. The link button checks it before building a custom
     * tab.
     */
    private var mCustomTabSupport: Boolean = false
    private var mCustomTabsServiceConnection: CustomTabsServiceConnection? = null
    private var mDestroyed = false

    /**
     * Index of the pager page last selected. It starts at 0, so the first image is used if the
     * user never swipes, and it picks the image that add-to-closet downloads.
     */
    var mSelectedImageIndex = 0

    private val brandText by lazy { findViewById<TextView>(R.id.brandText) }
    private val nameText by lazy { findViewById<TextView>(R.id.nameText) }
    private val storeText by lazy { findViewById<TextView>(R.id.storeText) }
    private val salePriceText by lazy { findViewById<TextView>(R.id.salePriceText) }
    private val priceText by lazy { findViewById<TextView>(R.id.priceText) }
    private val descriptionTitle by lazy { findViewById<TextView>(R.id.descriptionTitle) }
    private val descriptionText by lazy { findViewById<TextView>(R.id.descriptionText) }
    private val colorsTitle by lazy { findViewById<TextView>(R.id.colorsTitle) }
    private val colorsText by lazy { findViewById<TextView>(R.id.colorsText) }
    private val sizesTitle by lazy { findViewById<TextView>(R.id.sizesTitle) }
    private val sizesText by lazy { findViewById<TextView>(R.id.sizesText) }
    private val imageViewPager by lazy { findViewById<ViewPager>(R.id.imageViewPager) }
    private val viewPagerDot by lazy { findViewById<TabLayout>(R.id.viewPagerDot) }
    private val addToClosetButton by lazy { findViewById<View>(R.id.addToClosetButton) }
    private val clickLinkButton by lazy { findViewById<View>(R.id.clickLinkButton) }
    private val progressBar by lazy { findViewById<ProgressBar>(R.id.progressBar) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setContentView(R.layout.activity_single_shop_item)

        MainActivity.initImageLoader(this)

        // JSON takes precedence over the id; when neither extra is present nothing is loaded and
        // the layout stays unfilled.
        mProductId = intent.getStringExtra("PRODUCT_ID")
        val jsonProduct = intent.getStringExtra("PRODUCT_OBJECT")
        if (jsonProduct != null) {
            loadFromJson(jsonProduct)
        } else if (mProductId != null) {
            loadFromProductId()
        }

    }

    private fun loadFromJson(jsonString: String) {
        try {
            // Malformed JSON throws here, and the catch below ends the method without rendering
            // anything.
            mShopProduct = Gson().fromJson(jsonString, ShopAPI.ShopProduct::class.java)
            mProductId = mShopProduct.id
            // Products passed without a description are fetched again in full
            if (mShopProduct.description.isNullOrEmpty()) {
                loadFromProductId()
            } else {
                renderView()
            }
        } catch (e: Exception) {
        }

    }

    private fun loadFromProductId() {
        // The fetch is asynchronous. renderView runs only from onSuccess, and on failure only a
        // connection alert is shown, so the views stay empty.
        ShopAPI.fetchProductById(mProductId, object : ShopAPI.FetchProductListener {
            override fun onSuccess(product: ShopAPI.ShopProduct) {
                if (mDestroyed) return
                mShopProduct = product
                renderView()
            }

            override fun onFailure(t: Throwable) {
                ShopStyleUtils.alertConnectError(this@SingleShopItemActivity)
            }

        })

    }

    fun renderView() {
        // A new connection is created and bound on each renderView call; onDestroy unbinds the
        // last one stored here.
        mCustomTabsServiceConnection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(componentName: ComponentName, customTabsClient: CustomTabsClient) {
                mCustomTabsClient = customTabsClient
                // warmup and a new session let mayLaunchUrl pre-load clickUrl, so a later tap on
                // the link button can open faster. If newSession returns null, the link button
                // falls back to WebViewActivity.
                mCustomTabsClient!!.warmup(0L)
                mCustomTabsSession = mCustomTabsClient!!.newSession(null)
                if (mCustomTabsSession != null) {
                    mCustomTabsSession!!.mayLaunchUrl(Uri.parse(mShopProduct.clickUrl), null, null)
                }
            }

            override fun onServiceDisconnected(componentName: ComponentName) {
                mCustomTabsClient = null
            }
        }

        mCustomTabSupport = CustomTabsClient.bindCustomTabsService(this, CUSTOM_TAB_PACKAGE_NAME, mCustomTabsServiceConnection)

        // The title falls back to the name when the brand is empty. For example, brand "" and name
        // "Dress" gives the title "Dress", while brandText is still set to the empty brand.
        val brand = if (mShopProduct.brand.isEmpty()) mShopProduct.name else mShopProduct.brand
        title = brand
        brandText.text = mShopProduct.brand
        nameText.text = mShopProduct.name
        storeText.text = mShopProduct.store

        // A status of "D" puts the sold-out string in the sale price slot and hides the regular
        // price.
        if (mShopProduct.status == "D") {
            salePriceText.text = getString(R.string.sold_out)
            priceText.visibility = View.GONE
        } else {
            priceText.text = mShopProduct.priceLabel
            // With no sale label only the regular price shows, without a strike-through. With a sale label, the regular price is struck through beside
            // the sale price.
            if (mShopProduct.salePriceLabel.isEmpty()) {
                salePriceText.visibility = View.GONE
                priceText.paint.flags = priceText.paint.flags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            } else {
                salePriceText.text = mShopProduct.salePriceLabel
                priceText.paint.isAntiAlias = true
                priceText.paint.flags = priceText.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
            }
        }


        // Each optional section (description, colors, sizes) hides both its title and its text
        // when the value is empty.
        if (mShopProduct.description.isEmpty()) {
            descriptionTitle.visibility = View.GONE
            descriptionText.visibility = View.GONE
        } else {
            descriptionText.text = renderDescriptionText(mShopProduct.description)
        }

        if (mShopProduct.rawColors.isEmpty()) {
            colorsTitle.visibility = View.GONE
            colorsText.visibility = View.GONE
        } else {
            colorsText.text = mShopProduct.rawColors
        }

        if (mShopProduct.rawSizes.isEmpty()) {
            sizesTitle.visibility = View.GONE
            sizesText.visibility = View.GONE
        } else {
            sizesText.text = mShopProduct.rawSizes
        }

        val imagePagerAdapter = ImageViewPagerAdapter(this)
        // An empty image list gives a pager with no pages.
        imagePagerAdapter.setImages(mShopProduct.images)
        imageViewPager.adapter = imagePagerAdapter
        viewPagerDot.setupWithViewPager(imageViewPager, true)
        imageViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                mSelectedImageIndex = position
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })

        addToClosetButton.setOnClickListener {
            if (MainActivity.hasStorePermission(this@SingleShopItemActivity)) {
                if (mSelectedImageIndex >= mShopProduct.images.size) return@setOnClickListener
                DownloadImageTask(this@SingleShopItemActivity, mShopProduct.images.get(mSelectedImageIndex), Constants.getInternalTempImageLocation(this@SingleShopItemActivity), object : DownloadImageTask.TaskListener {
                    override fun onFinished(downloadedFilePath: String?) {
                        if (downloadedFilePath != null) {
                            val intent = Intent(this@SingleShopItemActivity, CropImageActivity::class.java)
                            intent.putExtra("PRODUCT_OBJECT", Gson().toJson(mShopProduct))
                            intent.putExtra("IMAGE_PATH", "file://" + downloadedFilePath)
                            startActivity(intent)
                        }
                    }

                }).execute()
            } else {
                // Without storage permission nothing is downloaded; only the permission alert is
                // shown.
                MainActivity.alertPermission(this@SingleShopItemActivity)
            }

        }


        clickLinkButton.setOnClickListener {
            // The event is logged before the branch, so every tap is counted whichever way the
            // link opens.
            logEventWithString("Shop", "ClickLink", "item_id", mShopProduct.id)
            // All three must hold for a custom tab: the service bound, the client connected, and a
            // session created.
            if (mCustomTabSupport && mCustomTabsClient != null && mCustomTabsSession != null) {
                val customTabIntentBuilder = CustomTabsIntent.Builder(mCustomTabsSession)
                val actionIntent = Intent(this@SingleShopItemActivity, ShareBroadcastReceiver::class.java)
                actionIntent.putExtra("PRODUCT_URL", mShopProduct.clickUrl)
                // The Share item in the custom tab menu sends a broadcast to
                // ShareBroadcastReceiver carrying PRODUCT_URL. Because the request code is always
                // 0 and FLAG_UPDATE_CURRENT is set, later taps reuse the same PendingIntent with
                // its extras refreshed.
                val pendingIntent = PendingIntent.getBroadcast(this@SingleShopItemActivity, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                customTabIntentBuilder.addMenuItem(this@SingleShopItemActivity.getString(R.string.action_share), pendingIntent)
                val customTabsIntent = customTabIntentBuilder.build()
                customTabsIntent.launchUrl(this@SingleShopItemActivity, Uri.parse(mShopProduct.clickUrl))
            } else {
                val openURL = Intent(this@SingleShopItemActivity, WebViewActivity::class.java)
                openURL.putExtra("URL", mShopProduct.clickUrl)
                startActivity(openURL)
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.activity_simple_shop_item, menu)

        // The icon is set to match the stored favorite state when the menu is first built.
        var menuItem: MenuItem = menu.findItem(R.id.simple_shop_item_favorite)
        updateSaveFavoriteIcon(menuItem, mProductId)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.simple_shop_item_favorite -> {
                if (::mShopProduct.isInitialized) {
                    // Toggles the favorite by whether the product id is already stored. Both
                    // branches refresh the icon and show a toast that puts the product name into
                    // the string resource; only adding is logged.
                    if (FavoriteItem.isItemExisted(mProductId)) {
                        FavoriteItem.deleteItemByProductId(mProductId)
                        var toastString = getString(R.string.shop_remove_from_favorite);
                        toastString = String.format(toastString, mShopProduct.name)
                        Toast.makeText(this, toastString, Toast.LENGTH_SHORT).show()
                        updateSaveFavoriteIcon(item, mProductId)
                    } else {
                        FavoriteItem.insertItem(mProductId, null)
                        var toastString = getString(R.string.shop_add_to_favorite)
                        toastString = String.format(toastString, mShopProduct.name)
                        Toast.makeText(this, toastString, Toast.LENGTH_SHORT).show()
                        updateSaveFavoriteIcon(item, mProductId)
                        logEventWithString("Shop", "AddFavorite", "item_id", mProductId)
                    }
                    // FAVORITE_UPDATE is broadcast after either an add or a remove, so any
                    // receiver can refresh its favorites.
                    val intent = Intent()
                    intent.action = "FAVORITE_UPDATE"
                    sendBroadcast(intent)
                }
            }
        }

        // Returns true for every item, including ids not matched above.
        return true
    }


    /**
     * Releases the custom tabs binding made in renderView.
     */
    override fun onDestroy() {
        mDestroyed = true
        super.onDestroy()
        if (mCustomTabsServiceConnection != null) {
            unbindService(mCustomTabsServiceConnection)
        }
    }

    /**
     * Shows the pink filled icon when the id is stored as a favorite, and the black outline icon
     * otherwise.
     */
    private fun updateSaveFavoriteIcon(item: MenuItem, productId: String?) {
        if (FavoriteItem.isItemExisted(productId)) {
            item.icon = ContextCompat.getDrawable(this, R.drawable.ic_favorite_pink);
        } else {
            item.icon = ContextCompat.getDrawable(this, R.drawable.ic_favorite_border_black);
        }
    }

    // Turns an HTML list in the description into bullet lines after the leading text
    private fun renderDescriptionText(description: String): String {
        // Only the first "<ul>" splits the text, and the part before it is kept as it is. For
        // example, "Soft knit.<ul><li>Cotton</li><li>Wool</li></ul>" becomes "Soft knit.", a blank
        // line, then "• Cotton" and "• Wool", each on its own line. Tags other than these four are
        // left in the text.
        val index = description.indexOf("<ul>")
        if (index < 0) {
            return description
        } else {
            val sentence = description.substring(0, index)
            var list = description.substring(index)
            list = list.replace("</li>".toRegex(), "\n")
            list = list.replace("<li>".toRegex(), "\u2022 ")
            list = list.replace("<ul>".toRegex(), "")
            list = list.replace("</ul>".toRegex(), "")
            return sentence + "\n\n" + list
        }
    }


    /**
     * Each page is a layout inflated from simple_shop_item_image, and its image is loaded by URL
     * through the shared ImageLoader.
     */
    inner class ImageViewPagerAdapter(private val mContext: Context) : PagerAdapter() {
        private var mImages: List<String> = ArrayList()
        private val mLayoutInflater: LayoutInflater

        init {
            this.mLayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        fun setImages(images: List<String>) {
            this.mImages = images
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return mImages.size
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // instantiateItem returns the inflated view itself as the page key, so a page matches
            // only its own view.
            return view == `object` as LinearLayout
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = mLayoutInflater.inflate(R.layout.simple_shop_item_image, container, false)
            val imageView = view.findViewById(R.id.simple_shop_item_image_view) as ImageView

            // One progress bar is shared by all pages: it is shown whenever any page starts
            // loading and hidden when any load completes or fails.
            progressBar!!.visibility = View.VISIBLE

            ImageLoader.getInstance().displayImage(mImages.get(position), imageView, Constants.UniversalImageLoaderOptions.SHOP_OPTIONS, object : SimpleImageLoadingListener() {
                override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                    progressBar!!.visibility = View.GONE
                }

                override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                    progressBar!!.visibility = View.GONE

                }


            })
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
            container.removeView(view as LinearLayout)
        }

        override fun getItemPosition(`object`: Any): Int {
            // POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged, so a
            // list passed to setImages replaces the pages already shown.
            return PagerAdapter.POSITION_NONE
        }
    }


}
