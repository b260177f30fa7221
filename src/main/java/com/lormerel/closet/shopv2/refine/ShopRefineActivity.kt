/*
 * Lets the user edit a ShopParams filter by picking a refine group from a list and editing it in a
 * fragment shown beside the list. onCreate reads the current and initial params from the intent,
 * builds the group list and opens the first entry. Each group fragment starts from the current
 * params and reports edits back through its listener interface, which writes them into mParams.
 * Apply returns mParams as a string result, reset restores the initial params into the shown
 * fragment, and home closes the screen.
 */
package com.lormerel.closet.shopv2.refine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import com.lormerel.closet.R
import com.lormerel.closet.TrackingActivity
import com.lormerel.closet.data.ShopAPI.ShopParams
import com.lormerel.closet.database.FastShopItem

class ShopRefineActivity : TrackingActivity(), ShopRefineSortByFragment.SelectSortByListener,
	ShopRefineSaleFragment.SelectSaleListener,
	ShopRefinePriceRangeFragment.SelectPriceRangeListener,
	ShopRefineMultiChoiceFragment.SelectMultiChoiceListener,
	ShopRefineCategoryFragment.SelectCategoryListener {
	enum class RefineGroup {
		OrderBy, Category, Brand, Store, Color, Size, Price, Sale
	}

	/**
	 * Working copy that every listener callback changes in place; its string form is what Apply
	 * returns and what each newly loaded fragment starts from.
	 */
	private var mParams : ShopParams = ShopParams()
	/**
	 * Params the reset menu item restores.
	 */
	private var mInitParams : ShopParams = ShopParams()
	/**
	 * Filter group the screen was opened for, or -1 when the extra is absent, in which case no
	 * menu entry is removed.
	 */
	private var mShopGroup: Int = -1

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		supportActionBar?.apply {
			setDisplayHomeAsUpEnabled(true)
		}
		setContentView(R.layout.activity_shop_refine)
		title = getString(R.string.sort_and_filter)

		val applyButton = findViewById<Button>(R.id.shop_items_refine_apply_button)
		val refineList = findViewById<ListView>(R.id.shop_items_refine_list)

		val paramString = intent.getStringExtra("SHOP_PARAMS")
		val initParamString = intent.getStringExtra("INIT_SHOP_PARAMS")
		mParams = ShopParams.fromString(paramString)
		mInitParams = ShopParams.fromString(initParamString)
		mShopGroup = intent.getIntExtra("SHOP_GROUP", -1)

		val refineMenu = arrayListOf(
			RefineGroup.OrderBy to getString(R.string.shop_items_refine_sort_by),
			RefineGroup.Category to getString(R.string.shop_items_refine_category),
			RefineGroup.Brand to getString(R.string.shop_items_refine_brand),
			RefineGroup.Store to getString(R.string.shop_items_refine_store),
			RefineGroup.Color to getString(R.string.shop_items_refine_color),
			RefineGroup.Size to getString(R.string.shop_items_refine_size),
			RefineGroup.Price to getString(R.string.shop_items_refine_price),
			RefineGroup.Sale to getString(R.string.shop_items_refine_sale)
		)
		// Removes the group the caller already filters by; the indices follow the list order
		// above, e.g. BRAND drops index 2 (Brand), leaving OrderBy, Category, Store and the rest.
		if (mShopGroup == FastShopItem.FilterGroupEnum.BRAND) {
			refineMenu.removeAt(2)
		} else if (mShopGroup == FastShopItem.FilterGroupEnum.RETAILER) {
			refineMenu.removeAt(3)
		} else if (mShopGroup == FastShopItem.FilterGroupEnum.CATEGORY) {
			refineMenu.removeAt(1)
		}

		val adapter = ArrayAdapter(
			this,
			android.R.layout.simple_list_item_1,
			refineMenu.map { it.second })
		refineList.adapter = adapter

		refineList.onItemClickListener = object: AdapterView.OnItemClickListener {
			override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
				// refineMenu, not the adapter, maps the clicked position back to its group, so
				// both must keep the same order.
				loadFragment(refineMenu[position].first)

				view?.also {
					// Only the rows currently laid out are reset to grey before the clicked row
					// turns white.
					for (i in 0 until parent.childCount) {
						parent.getChildAt(i).setBackgroundColor(
							ContextCompat.getColor(this@ShopRefineActivity, R.color.grey100)
						)
					}
					it.setBackgroundColor(ContextCompat.getColor(
						this@ShopRefineActivity, R.color.white
					))
				}
			}
		}

		// Posted so it runs after the list has laid out its rows, otherwise getChildAt(0) has no
		// view; position 0 is always OrderBy because removals only touch indices 1 to 3.
		refineList.post(object: Runnable {
			override fun run() {
				refineList.performItemClick(refineList.getChildAt(0), 0, adapter.getItemId(0))
			}
		})

		applyButton.setOnClickListener(object: View.OnClickListener {
			override fun onClick(view: View?) {
				val intent = Intent()
				intent.putExtra("SHOP_PARAMS", mParams.toString())
				setResult(Activity.RESULT_OK, intent)
				finish()
			}
		})
	}

	private fun loadFragment(group: RefineGroup) {
		if (findViewById<View>(R.id.shop_items_refine_fragment_container) != null) {
			// A new fragment is built on every click, so switching groups discards the old one and
			// rebuilds its view from the arguments below.
			val fragment =
					if (group == RefineGroup.OrderBy) {
						ShopRefineSortByFragment().apply {
							this.setListener(this@ShopRefineActivity)
						}
					} else if (group == RefineGroup.Sale) {
						ShopRefineSaleFragment().apply {
							this.setListener(this@ShopRefineActivity)
						}
					} else if (group == RefineGroup.Price) {
						ShopRefinePriceRangeFragment().apply {
							this.setListener(this@ShopRefineActivity)
						}
					} else if (group == RefineGroup.Brand
						|| group == RefineGroup.Store
						|| group == RefineGroup.Color
						|| group == RefineGroup.Size
					) {
						ShopRefineMultiChoiceFragment().apply {
							this.setListener(this@ShopRefineActivity)
						}
					} else if (group == RefineGroup.Category) {
						ShopRefineCategoryFragment().apply {
							this.setListener(this@ShopRefineActivity)
						}
					} else {
						Fragment()
					}

			val bundle = Bundle()
			// Passing the current mParams, not the intent extra, makes a reopened group show edits
			// made earlier on this screen.
			bundle.putString("SHOP_PARAMS", mParams.toString())
			// The group travels as the enum name, e.g. "Brand", so the shared multi-choice
			// fragment knows which field it edits.
			bundle.putString("SHOP_GROUP", group.toString())
			fragment.arguments = bundle

			val transaction = supportFragmentManager.beginTransaction()
			transaction.replace(R.id.shop_items_refine_fragment_container, fragment)
			transaction.commit()
		}
	}

	// Callbacks
	override fun onSelectSortBy(value: String) {
		mParams.orderBy = value
	}

	override fun onSelectSale(sale: Boolean) {
		if (sale) {
			// 0f selects items with any positive discount; null removes the sale filter.
			mParams.where.discount_gt = 0f
		} else {
			mParams.where.discount_gt = null
		}
	}

	override fun onSelectPriceRange(left: Int, right: Int) {
		// The slider's end values mean no bound, e.g. left 0 and right 500 keep only salePrice_lte
		// 500, while left 100 and right 2000 keep only salePrice_gte 100.
		if (left == ShopRefinePriceRangeFragment.MIN_PRICE
			&& right == ShopRefinePriceRangeFragment.MAX_PRICE) {
			mParams.where.salePrice_gte = null
			mParams.where.salePrice_lte = null
		} else {
			if (left > ShopRefinePriceRangeFragment.MIN_PRICE) {
				mParams.where.salePrice_gte = left.toFloat()
			} else {
				mParams.where.salePrice_gte = null
			}
			if (right < ShopRefinePriceRangeFragment.MAX_PRICE) {
				mParams.where.salePrice_lte = right.toFloat()
			} else {
				mParams.where.salePrice_lte = null
			}
		}
	}

	override fun onSelectMultiChoice(group: RefineGroup, values: HashSet<String>) {
		if (group == RefineGroup.Brand) {
			// An empty selection sets the field to null so that group stops filtering; a non-empty
			// set is copied into an ArrayList in the HashSet's iteration order.
			if (values.isEmpty()) {
				mParams.where.brand_in_ci = null
			} else {
				mParams.where.brand_in_ci = ArrayList(values)
			}
		} else if (group == RefineGroup.Store) {
			if (values.isEmpty()) {
				mParams.where.store_in = null
			} else {
				mParams.where.store_in = ArrayList(values)
			}
		} else if (group == RefineGroup.Color) {
			if (values.isEmpty()) {
				mParams.where.colors_in = null
			} else {
				mParams.where.colors_in = ArrayList(values)
			}
		} else if (group == RefineGroup.Size) {
			if (values.isEmpty()) {
				mParams.where.sizes_in = null
			} else {
				mParams.where.sizes_in = ArrayList(values)
			}
		}
	}

	override fun onSelectCategory(params: ShopParams) {
		// Takes over the fragment's category lists and turns empty ones into null so they stop
		// filtering.
		mParams.where.firstCategory_in =
			if (params.where.firstCategory_in.isEmpty()) null
			else params.where.firstCategory_in
		mParams.where.secondCategory_in =
			if (params.where.secondCategory_in.isEmpty()) null
			else params.where.secondCategory_in
	}


	// Menu
	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		val inflater = menuInflater
		inflater.inflate(R.menu.activity_shop_refine, menu)
		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			R.id.reset -> {
				// Callbacks write into mParams.where in place, so mParams gets deepCopy of
				// mInitParams rather than mInitParams itself.
				mParams = mInitParams.deepCopy()
				// Only the shown fragment needs updating; any other group reads the reset mParams
				// from its arguments when next loaded.
				val currentFragment = supportFragmentManager.findFragmentById(
					R.id.shop_items_refine_fragment_container
				)
				when (currentFragment) {
					is ShopRefineSortByFragment -> {
						currentFragment.updateParams(mParams)
					}
					is ShopRefineSaleFragment -> {
						currentFragment.updateParams(mParams)
					}
					is ShopRefinePriceRangeFragment -> {
						currentFragment.updateParams(mParams)
					}
					is ShopRefineMultiChoiceFragment -> {
						currentFragment.updateParams(mParams)
					}
					is ShopRefineCategoryFragment -> {
						currentFragment.updateParams(mParams)
					}
					else -> {}
				}
				true
			}
			android.R.id.home -> {
				// No result is set, so the caller gets the default cancelled result and the edits
				// are dropped.
				finish()
				true
			}
			else -> true
		}
	}
}
