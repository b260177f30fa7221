/*
 * Feeds a RecyclerView with shop products fetched page by page from ShopAPI for the current
 * ShopParams. Construction and updateDataSet each start two requests: loadCount, which fetches the
 * total shown in the action bar subtitle, and load(0), which fetches the first page of 50. Binding
 * a row near the end of the list requests the next page, starting at the current item count. A
 * single running flag allows only one page request at a time. Each listener compares the params it
 * started with against the current params by reference and discards results for params that were
 * replaced. The mode decides how rows are drawn and what a tap does.
 */
package com.lormerel.closet.shopv2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.nostra13.universalimageloader.core.ImageLoader
import com.lormerel.closet.Constants
import com.lormerel.closet.MainActivity
import com.lormerel.closet.R
import com.lormerel.closet.TrackingActivity
import com.lormerel.closet.data.ShopAPI
import com.lormerel.closet.shopv2.shopstyle.ShopStyleUtils

class ShopItemRecyclerViewAdapter (val context: Context, var params: ShopAPI.ShopParams) : RecyclerView.Adapter<ShopItemRecyclerViewAdapter.ViewHolder>() {
    /**
     * Pages are appended here in arrival order; only updateDataSet empties the list.
     */
    private var items: ArrayList<ShopAPI.ShopProduct> = ArrayList()
    /**
     * This flag is true from the start of a page request until its listener fires. While it is
     * true, load returns without doing anything.
     */
    private var running = false
    /**
     * The high starting value lets paging go ahead before the count arrives. A failed count sets
     * it to -1, and because items.size < -1 is never true, paging then stops.
     */
    private var totalCount = 100000
    private val batchSize = 50
    private var mode = Constants.SHOP_MODE.DEFAULT

    init {
        // The image loader is initialised before any row is bound, since binding calls
        // ImageLoader.getInstance().
        MainActivity.initImageLoader(this.context)
        loadCount()
        load(0)
    }

    fun updateDataSet(params: ShopAPI.ShopParams) {
        // Clearing comes first, so the next page fetched from offset 0 lands in an empty list. If
        // a request is still running, load(0) returns at once, and that request's listener drops
        // its page and fetches the first page of these params instead.
        this.items.clear()
        notifyDataSetChanged()
        // Listeners hold the old params and compare them by reference, so this assignment marks
        // every request still in flight as stale.
        this.params = params
        loadCount()
        load(0)
    }

    fun setMode(mode: Constants.SHOP_MODE) {
        this.mode = mode
    }

    private fun loadCount() {
        // A count that comes back after the params were replaced is dropped.
        val requestParams = params
        val listener = object: ShopAPI.FetchNumberListener {
            override fun onSuccess(number: Int) {
                if (requestParams !== params) return
                totalCount = number
                // update toolbar
                val actionBar = (context as AppCompatActivity).supportActionBar
                actionBar?.subtitle = totalCount.toString() + " " + context.getString(R.string.product_unit)
            }

            override fun onFailure(t: Throwable?) {
                if (requestParams !== params) return
                totalCount = -1
            }
        }
        // Fetch the product count
        ShopAPI.fetchProductCount(params, listener)
    }

    private fun load(skip: Int) {
        if (running) {
            return
        }
        running = true

        val requestParams = params
        // first and skip are set on the value returned by deepCopy, never on params itself, so the
        // params that the listeners compare against stay unchanged.
        var mParams = params.deepCopy()
        mParams.first = batchSize
        // skip is the offset of the page. For example, load(50) requests 50 products starting
        // after the first 50.
        mParams.skip = skip
        val listener = object: ShopAPI.FetchProductsListener {
            override fun onFailure(t: Throwable?) {
                running = false
                // running is cleared before the check so that this restart of load(0) is not
                // blocked. A stale failure therefore still starts the first page for the new
                // params.
                if (requestParams !== params) return load(0)
                removeProgressBar(context)
                ShopStyleUtils.alertConnectError(context)
            }

            override fun onSuccess(shopProducts: List<ShopAPI.ShopProduct>?) {
                running = false
                if (requestParams !== params) return load(0)
                removeProgressBar(context)
                // shopProducts!! throws if the success callback delivers null.
                items.addAll(shopProducts!!)
                notifyDataSetChanged()
            }

        }
        ShopAPI.fetchProductList(mParams, listener)
    }

    fun removeProgressBar(context: Context) {
        // Only a ShopItemsActivity host has a progress bar to remove; any other context is
        // skipped.
        if (context is ShopItemsActivity)
            context.removeProgressBar()
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // create a new view
        val itemLayoutView = LayoutInflater.from(viewGroup.context).inflate(R.layout.shop_image_row_layout, viewGroup, false)
        return ViewHolder(itemLayoutView)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val visibleThresholdForShop = Constants.getVisibleThresholdForShop(context)
        // A page is requested only when exactly this position is bound. For example, with a
        // threshold of 10 and 50 items, binding position 40 calls load(50). If that row is bound
        // again, the running flag stops a duplicate request.
        if (position == items.size - visibleThresholdForShop && items.size < totalCount) {
            load(items.size)
        }
        val shopProduct = items[position]
        // Every product must have at least one image, because images[0] is read here and again in
        // collage mode on tap.
        ImageLoader.getInstance().displayImage(shopProduct.images[0],
                viewHolder.imageView, Constants.UniversalImageLoaderOptions.SHOP_OPTIONS)
        // In collage mode, rows show only the image, so all text views are hidden.
        if (mode == Constants.SHOP_MODE.COLLAGE) {
            viewHolder.brandText.visibility = View.GONE
            viewHolder.nameText.visibility = View.GONE
            viewHolder.salePriceText.visibility = View.GONE
            viewHolder.priceText.visibility = View.GONE
        } else {
            viewHolder.brandText.text = shopProduct.brand
            viewHolder.nameText.text = ShopAPI.getProductSimpleName(shopProduct.name, shopProduct.brand)
            // A status of "D" shows the sold_out string in the sale price view and hides the
            // regular price.
            if (shopProduct.status == "D") {
                viewHolder.salePriceText.text = context.getString(R.string.sold_out)
                viewHolder.salePriceText.visibility = View.VISIBLE
                viewHolder.priceText.visibility = View.GONE
            } else {
                viewHolder.priceText.visibility = View.VISIBLE
                // An empty price label clears the text left from a recycled row.
                if (!shopProduct.priceLabel.isEmpty()) {
                    viewHolder.priceText.text = shopProduct.priceLabel
                } else {
                    viewHolder.priceText.text = ""
                }
                if (!shopProduct.salePriceLabel.isEmpty()) {
                    viewHolder.salePriceText.visibility = View.VISIBLE
                    viewHolder.salePriceText.text = shopProduct.salePriceLabel
                    // add strikethrough to price
                    val paint = viewHolder.priceText.paint
                    paint.isAntiAlias = true
                    // Paint flags stay on the TextView when its row is recycled. That is why the
                    // else branch below has to clear the strike-through.
                    paint.flags = paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
                } else {
                    viewHolder.salePriceText.visibility = View.GONE
                    val paint = viewHolder.priceText.paint
                    // Only the strike-through is cleared, so anti-aliasing stays on.
                    paint.flags = paint.flags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val imageView: ImageView = v.findViewById<ImageView>(R.id.shop_image_gallery_view)
        val salePriceText: TextView = v.findViewById<TextView>(R.id.shop_image_sale_price)
        val priceText: TextView = v.findViewById<TextView>(R.id.shop_image_price)
        val brandText: TextView = v.findViewById<TextView>(R.id.shop_image_brand)
        val nameText: TextView = v.findViewById<TextView>(R.id.shop_image_name)

        init {
            v.setOnClickListener {
                // adapterPosition is NO_POSITION while the row is being removed. The size check
                // guards against a tap that lands after updateDataSet has cleared items.
                if (adapterPosition != RecyclerView.NO_POSITION && adapterPosition < items.size) {
                    val shopProduct = items[adapterPosition]
                    val productId = shopProduct.id

                    // Shop Default Mode
                    if (mode == Constants.SHOP_MODE.DEFAULT) {
                        (context as TrackingActivity).logEventWithString("Shop", "ShowShopItem", "item_id", productId)
                        val intent = Intent(context, SingleShopItemActivity::class.java)
                        // The whole product is passed to the next screen as the string returned by
                        // its toString.
                        intent.putExtra("PRODUCT_OBJECT", shopProduct.toString())
                        context.startActivity(intent)
                    } else if (mode == Constants.SHOP_MODE.SELECT) { // Shop Select Mode
                        // The brand is used as the returned name; when the brand is empty, the
                        // product name is used instead.
                        var name = shopProduct.brand
                        if (name.isEmpty()) {
                            name = shopProduct.name
                        }
                        val resultIntent = Intent()
                        resultIntent.putExtra("PRODUCT_ID", productId)
                        resultIntent.putExtra("NAME", name)
                        (context as Activity).setResult(Activity.RESULT_OK, resultIntent)
                        // setResult is called before finish so that the calling activity receives
                        // the product id and name.
                        context.finish()
                    } else if (mode == Constants.SHOP_MODE.COLLAGE) { // Shop Collage Mode
                        var name = shopProduct.brand
                        if (name.isEmpty()) {
                            name = shopProduct.name
                        }
                        val resultIntent = Intent()
                        resultIntent.putExtra("PRODUCT_ID", productId)
                        resultIntent.putExtra("NAME", name)
                        // Collage mode also returns the first image, the same one shown in the
                        // row.
                        resultIntent.putExtra("IMAGE_PATH", shopProduct.images[0])
                        (context as Activity).setResult(Activity.RESULT_OK, resultIntent)
                        context.finish()
                    }
                }
            }
        }
    }
}
