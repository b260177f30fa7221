/*
 * Shows favourite shop products in a RecyclerView when given only their ids, and fills each row
 * once that product's details arrive. setData stores the id list and calls fetchProductData. That
 * method asks ShopAPI only for ids missing from the shopItems cache, then rebinds every row when
 * the results come back. onBindViewHolder blanks rows whose product is not cached yet and fills
 * the rest. A click is handled according to the type of the hosting context: it returns a result,
 * hands the product to the collage screen, or opens a detail screen.
 */
package com.lormerel.closet.shopv2.favorite

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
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
import com.lormerel.closet.lookbookfragment.SelectUsingItemActivity
import com.lormerel.closet.shopv2.SingleShopItemActivity
import com.lormerel.closet.shopv2.shopstyle.ShopStyleUtils
import com.lormerel.closet.social.CreateCollageLookActivity

/**
 * context is checked and cast against activity classes for binding and clicks, so it is expected
 * to be the hosting activity.
 */
class FavoriteItemRecyclerViewAdapter(val context: Context) : RecyclerView.Adapter<FavoriteItemRecyclerViewAdapter.ViewHolder>() {

    var productIds: List<String> = ArrayList()
    /**
     * Cache of fetched products keyed by product id; it is never cleared here, so entries survive
     * later setData calls and ids already seen are not requested again.
     */
    var shopItems = HashMap<String, ShopAPI.ShopProduct>()

    init {
        // Runs before any row is bound, so the shared ImageLoader is set up by the time
        // onBindViewHolder calls displayImage.
        MainActivity.initImageLoader(context)
    }

    fun setData(data: List<String>) {
        // List equality compares elements in order, so passing a new list with the same ids
        // neither notifies nor fetches.
        if (productIds == data) {
            return
        }
        productIds = data
        // Notifying before the fetch lets rows for new ids show blank until their data arrives.
        notifyDataSetChanged()
        fetchProductData()
    }

    private fun fetchProductData() {
        // Without a connection the fetch is skipped after the alert, so uncached rows stay blank
        // until setData is called with a different list.
        if (!Constants.isInternetAvailable(context)) {
            Constants.alertInternetUnavailable(context)
            return
        }

        // Only request products that are not cached yet
        val missingProductIds = ArrayList<String>()
        productIds.forEach {
            if (!shopItems.containsKey(it)) {
                missingProductIds.add(it)
            }
        }

        // Example: with productIds [a, b, c] and a and c already cached, only [b] is requested;
        // with everything cached no request is made.
        if (missingProductIds.isEmpty()) {
            return
        }

        val listener = object : ShopAPI.FetchProductsListener {
            override fun onSuccess(data: List<ShopAPI.ShopProduct>) {
                data.forEach {
                    // Products are stored under their own id, so returned items are cached whether
                    // or not they are still in productIds.
                    shopItems.put(it.id, it)
                }
                // The qualified this is needed because a plain this here would be the anonymous
                // listener, not the adapter.
                this@FavoriteItemRecyclerViewAdapter.notifyDataSetChanged()
            }

            override fun onFailure(t: Throwable) {
                ShopStyleUtils.alertConnectError(context)
            }
        }
        ShopAPI.loadAllFavoriteProducts(context, missingProductIds, listener)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.shop_image_row_layout, viewGroup, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val shopProductId = productIds[position]
        // Rows whose product has not been fetched yet are cleared until onSuccess triggers a
        // rebind.
        if (!shopItems.containsKey(shopProductId)) {
            ImageLoader.getInstance().cancelDisplayTask(holder.imageView)
            holder.imageView.setImageDrawable(null)
            holder.brandText.text = ""
            holder.nameText.text = ""
            holder.salePriceText.text = ""
            holder.priceText.text = ""
        }
        if (shopItems.containsKey(shopProductId)) {
            val shopProduct: ShopAPI.ShopProduct? = shopItems.get(shopProductId)
            shopProduct?.let {
                // Only the first entry of images is shown.
                ImageLoader.getInstance().displayImage(shopProduct.images[0], holder.imageView,
                        Constants.UniversalImageLoaderOptions.SHOP_OPTIONS)
                // Inside the collage screen only the image is shown, and every row hides the same
                // four text views.
                if(context is CreateCollageLookActivity) {
                    holder.brandText.visibility = View.GONE
                    holder.nameText.visibility = View.GONE
                    holder.salePriceText.visibility = View.GONE
                    holder.priceText.visibility = View.GONE
                }
                else {
                    // An empty brand falls back to the product name, so a product with brand ""
                    // and name "Linen shirt" shows "Linen shirt" here.
                    holder.brandText.text = if (shopProduct.brand.isEmpty()) shopProduct.name else shopProduct.brand
                    holder.nameText.text = ShopAPI.getProductSimpleName(shopProduct.name, shopProduct.brand)

                    // Status "D" puts the sold-out text in the sale-price view and hides the
                    // regular price.
                    if (shopProduct.status == "D") {
                        holder.salePriceText.text = context.getString(R.string.sold_out)
                        holder.salePriceText.visibility = View.VISIBLE
                        holder.priceText.visibility = View.GONE
                    } else {
                        holder.priceText.visibility = View.VISIBLE
                        if (!shopProduct.priceLabel.isEmpty()) {
                            holder.priceText.text = shopProduct.priceLabel
                        }

                        // With a sale label, the regular price gets the strike-through flag; OR
                        // keeps the paint's other flags intact.
                        if (!shopProduct.salePriceLabel.isEmpty()) {
                            holder.salePriceText.visibility = View.VISIBLE
                            holder.salePriceText.text = shopProduct.salePriceLabel
                            holder.priceText.paint.isAntiAlias = true
                            holder.priceText.paint.flags = holder.priceText.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
                        } else {
                            holder.salePriceText.visibility = View.GONE
                            // The strike-through is cleared, because recycled holders keep the
                            // paint state of the row they showed before; anti-aliasing stays on.
                            holder.priceText.paint.flags = holder.priceText.paint.flags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                        }
                    }
                }
            }
        }
    }

    /**
     * The count follows the ids rather than the cache, so rows exist before their products are
     * fetched.
     */
    override fun getItemCount() = productIds.size

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val imageView: ImageView = v.findViewById(R.id.shop_image_gallery_view) as ImageView
        val salePriceText: TextView = v.findViewById(R.id.shop_image_sale_price) as TextView
        val priceText: TextView = v.findViewById(R.id.shop_image_price) as TextView
        val brandText: TextView = v.findViewById(R.id.shop_image_brand) as TextView
        val nameText: TextView = v.findViewById(R.id.shop_image_name) as TextView

        init {
            v.setOnClickListener {
                // adapterPosition can be NO_POSITION (-1) while a change is pending, so clicks
                // outside the bound rows are ignored.
                if(adapterPosition >= 0 && adapterPosition < productIds.size) {
                    val shopProductId = productIds[adapterPosition]
                    // Rows whose product is not cached yet ignore clicks, because let runs only on
                    // a non-null product.
                    val shopProduct: ShopAPI.ShopProduct? = shopItems.get(shopProductId)
                    shopProduct?.let {
                        val isSelectScreen = context is SelectUsingItemActivity
                        if (isSelectScreen) {
                            val result = Intent()
                            val name = if (shopProduct.brand.isEmpty()) shopProduct.name else shopProduct.brand
                            // The result carries the id and the same brand-or-name label the row
                            // displays.
                            result.putExtra("PRODUCT_ID", shopProductId)
                            result.putExtra("NAME", name)
                            (context as SelectUsingItemActivity).setResult(Activity.RESULT_OK, result)
                            (context as SelectUsingItemActivity).finish()
                        }
                        else if(context is CreateCollageLookActivity){
                            val name = if(shopProduct.brand.isEmpty()) shopProduct.name else shopProduct.brand
                            (context as CreateCollageLookActivity).onProductClick(shopProduct.id, shopProduct.images.get(0), name)
                        }
                        else {
                            (context as TrackingActivity).logEventWithString("Shop", "ShowShopItem", "item_id", productIds[adapterPosition])
                            val intent = Intent(context, SingleShopItemActivity::class.java)
                            // The product travels to the detail screen as its toString() text
                            // under PRODUCT_OBJECT.
                            intent.putExtra("PRODUCT_OBJECT", shopProduct.toString())
                            context.startActivity(intent)
                        }
                    }
                }
            }
        }
    }

}
