/*
 * Provides shared helpers for the shop screens: it deduplicates brand names case-insensitively,
 * opens ShopItemsActivity for a chosen brand, store, category, text search or saved search, and
 * turns raw size codes into display labels. Each opening method builds an Intent with a TITLE, the
 * filter serialized by toString() under SHOP_PARAMS, and usually SHOP_GROUP and ENTRY_POINT
 * extras. It then hands the Intent to startActivityWithIntent, which picks the mode and whether a
 * result comes back from the calling activity's type. mapSizeName tries its size checks in a fixed
 * order, and the first match decides the label.
 */
package com.lormerel.closet.shopv2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Pair
import com.lormerel.closet.Constants
import com.lormerel.closet.R
import com.lormerel.closet.data.GlobalData
import com.lormerel.closet.data.ShopAPI
import com.lormerel.closet.database.FastShopItem
import com.lormerel.closet.lookbookfragment.SelectUsingItemActivity
import com.lormerel.closet.lookbookfragment.TagItemActivity
import com.lormerel.closet.social.CreateCollageLookActivity

class ShopV2Helper {
    companion object {

        /**
         * Size codes in the forms mapSizeName recognizes: "w" plus digits is a waist size, "s"
         * plus a number is a shoe size, bare digits are numeric sizes, and letter codes such as
         * "m" are shown unchanged.
         */
        val ALL_SIZES = arrayListOf<String>(
            "one size",
            "xxs",
            "xs",
            "s",
            "m",
            "l",
            "xl",
            "xxl",
            "xxsmall",
            "xsmall",
            "small",
            "medium",
            "large",
            "xlarge",
            "xxlarge",
            "00",
            "0",
            "2",
            "4",
            "6",
            "8",
            "9",
            "10",
            "12",
            "14",
            "16",
            "18",
            "20",
            "22",
            "24",
            "32",
            "34",
            "36",
            "38",
            "40",
            "42",
            "44",
            "46",
            "48",
            "50",
            "52",
            "54",
            "w24",
            "w25",
            "w26",
            "w27",
            "w28",
            "w29",
            "w30",
            "w31",
            "w32",
            "w33",
            "w34",
            "w36",
            "w38",
            "w40",
            "s4.5",
            "s5",
            "s5.5",
            "s6",
            "s6.5",
            "s7",
            "s7.5",
            "s8",
            "s8.5",
            "s9",
            "s9.5",
            "s10",
            "s10.5",
            "s11",
            "s11.5",
            "s12",
            "s13",
            "s14",
            "s15",
            "s34",
            "s34.5",
            "s35",
            "s35.5",
            "s36",
            "s36.5",
            "s37",
            "s37.5",
            "s38",
            "s38.5",
            "s39",
            "s39.5",
            "s40",
            "s40.5",
            "s41",
            "s41.5",
            "s42",
            "s43",
            "s44",
            "s45"
        )

        /**
         * Sorts the caller's list in place, then keeps only the first entry of each
         * case-insensitive name, because indexOf returns the first index holding that lowercase
         * form. For example, ["Nike","adidas","NIKE"] sorts to ["NIKE","Nike","adidas"], the
         * lowercase list is ["nike","nike","adidas"], and the result is ["NIKE","adidas"]. Which
         * spelling survives therefore depends on the sort order, where uppercase sorts before
         * lowercase.
         */
        fun groupBrands(brands: ArrayList<String>): ArrayList<String> {
            brands.sort()
            val lowercaseBrands: List<String> = brands.map { it.toLowerCase() }
            return ArrayList(brands.filterIndexed { index, s -> lowercaseBrands.indexOf(s.toLowerCase()) == index })
        }


        /**
         * Same first-occurrence deduplication as groupBrands, keyed on the pair's name and sorting
         * the caller's list in place. The count of each dropped duplicate is discarded, not added
         * to the kept pair. So ("Nike",5) and ("nike",3) give only ("Nike",5).
         */
        fun groupBrandPairs(brands: MutableList<Pair<String, Int>>): ArrayList<Pair<String, Int>> {
            if (brands.size > 1) {
                brands.sortBy { it.first }
            }
            val lowercaseBrands: List<String> = brands.map { it.first.toLowerCase() }
            return ArrayList(brands.filterIndexed { index, e -> lowercaseBrands.indexOf(e.first.toLowerCase()) == index })
        }

        /**
         * The caller's type chooses both the MODE extra and the launch style. The select-item and
         * collage screens launch for a result with their own request codes, so they receive the
         * chosen item back. Any other activity starts the screen in DEFAULT mode with no result
         * expected.
         */
        private fun startActivityWithIntent(activity: Activity, intent: Intent) {
            if (activity is SelectUsingItemActivity) {
                intent.putExtra("MODE", Constants.SHOP_MODE.SELECT)
                activity.startActivityForResult(intent, TagItemActivity.RESULT_SELECT_USING_ITEM)
            } else if (activity is CreateCollageLookActivity) {
                intent.putExtra("MODE", Constants.SHOP_MODE.COLLAGE)
                activity.startActivityForResult(intent, CreateCollageLookActivity.RESULT_SELECT_USING_ITEM)
            } else {
                intent.putExtra("MODE", Constants.SHOP_MODE.DEFAULT)
                activity.startActivity(intent)
            }
        }

        /**
         *  Create a new activity for selected brand option.
         */
        fun onSelectBrandOption(activity: Activity, brand: String) {
            val intent = Intent(activity, ShopItemsActivity::class.java)
            intent.putExtra("TITLE", brand)

            // Filters on a one-element brand list through brand_in_ci. The params travel as their
            // string form, so ShopItemsActivity must parse SHOP_PARAMS back into a filter.
            val params = ShopAPI.ShopParams()
            params.where.brand_in_ci = arrayListOf(brand)
            intent.putExtra("SHOP_PARAMS", params.toString())

            // SHOP_GROUP tells the item screen which filter group produced this list; ENTRY_POINT
            // records that it came from search.
            intent.putExtra("SHOP_GROUP", FastShopItem.FilterGroupEnum.BRAND)
            intent.putExtra("ENTRY_POINT", "search")

            startActivityWithIntent(activity, intent)
        }

        /**
         *  Create a new activity for selected store option.
         */
        fun onSelectStoreOption(activity: Activity, store: String) {
            val intent = Intent(activity, ShopItemsActivity::class.java)
            intent.putExtra("TITLE", store)

            val params = ShopAPI.ShopParams()
            // Stores filter on store_in with the exact store string, while brands go through the
            // brand_in_ci field.
            params.where.store_in = arrayListOf(store)
            intent.putExtra("SHOP_PARAMS", params.toString())

            intent.putExtra("SHOP_GROUP", FastShopItem.FilterGroupEnum.RETAILER)
            intent.putExtra("ENTRY_POINT", "search")

            startActivityWithIntent(activity, intent)
        }

        /**
         *  Create a new activity for selected category option.
         */
        fun onSelectFirstCategoryOption(activity: Activity, firstCategory: String) {
            val intent = Intent(activity, ShopItemsActivity::class.java)
            intent.putExtra("TITLE", firstCategory)

            val params = ShopAPI.ShopParams()
            // Narrows to a single top-level category; the label in TITLE is the same raw category
            // string.
            params.where.firstCategory_in = arrayListOf(firstCategory)
            intent.putExtra("SHOP_PARAMS", params.toString())

            intent.putExtra("SHOP_GROUP", FastShopItem.FilterGroupEnum.CATEGORY)
            intent.putExtra("ENTRY_POINT", "search")

            startActivityWithIntent(activity, intent)
        }


        /**
         *  Create a new activity for selected category option.
         */
        fun onSelectSecondCategoryOption(activity: Activity, secondCategory: String) {
            val intent = Intent(activity, ShopItemsActivity::class.java)
            intent.putExtra("TITLE", secondCategory)

            val params = ShopAPI.ShopParams()
            params.where.secondCategory_in = arrayListOf(secondCategory)
            intent.putExtra("SHOP_PARAMS", params.toString())

            // Unlike the brand, store and first-category handlers, no SHOP_GROUP extra is put for
            // second categories.
            intent.putExtra("ENTRY_POINT", "search")

            startActivityWithIntent(activity, intent)
        }

        /**
         *  Create a new activity for searched text.
         */
        fun onShopSearch(activity: Activity, text: String) {
            val params = ShopAPI.ShopParams()
            // The query sent to the API is trimmed, but TITLE below keeps the text exactly as
            // typed, including surrounding spaces.
            params.search = text.trim()

            val intent = Intent(activity, ShopItemsActivity::class.java)
            intent.putExtra("TITLE", text)
            intent.putExtra("SHOP_PARAMS", params.toString())
            intent.putExtra("SHOP_GROUP", FastShopItem.FilterGroupEnum.KEYWORD)
            intent.putExtra("ENTRY_POINT", "search")

            startActivityWithIntent(activity, intent)
        }


        /**
         *  Create a new activity for selected saved search.
         */
        fun onShopSavedSearch(activity: Activity, item: GlobalData.SavedSearchItem) {
            val intent = Intent(activity, ShopItemsActivity::class.java)
            intent.putExtra("TITLE", item.name)
            // The saved item's own params are reused as the filter, and SHOP_GROUP is set to -1
            // rather than to a filter group.
            intent.putExtra("SHOP_PARAMS", item.params.toString())
            intent.putExtra("SHOP_GROUP", -1)
            intent.putExtra("ENTRY_POINT", "savedsearch")

            startActivityWithIntent(activity, intent)
        }


        /**
         * Checks run in order, and the first match wins. "one size" gets its own string. "w28"
         * becomes the waist prefix plus "28". "s7.5" becomes the US shoe prefix plus "7.5", and
         * "s38" the EU shoe prefix plus "38". "8" becomes the US prefix plus "8", and "36" the EU
         * prefix plus "36". Letter codes such as "m" and anything unmatched are returned
         * unchanged.
         */
        fun mapSizeName(context: Context, option: String): String {
            if (option == "one size") {
                return context.getString(R.string.size_one_size)
            } else  if (isWaistSize(option)) {
                return context.getString(R.string.size_waist_prefix) + option.substring(1)
            } else  if (isUSShoesSize(option)) {
                return context.getString(R.string.size_shoes_us_prefix) + option.substring(1)
            } else  if (isEUShoesSize(option)) {
                return context.getString(R.string.size_shoes_eu_prefix) + option.substring(1)
            } else  if (isUSNumSize(option)) {
                return context.getString(R.string.size_us_prefix) + option
            } else  if (isEUNumSize(option)) {
                return context.getString(R.string.size_eu_prefix) + option
            } else {
                return option;
            }
        }

        private fun isWaistSize(size: String): Boolean {
            return size.matches(Regex("^w[0-9]+$"))
        }

        private fun isUSShoesSize(size: String): Boolean {
            // A numeric part below 20 counts as a US shoe size and 20 or more as EU. This splits
            // the s4.5–s15 codes from the s34–s45 codes in ALL_SIZES.
            return size.matches(Regex("^s[0-9.]+$")) && size.substring(1).toFloat() < 20
        }

        private fun isEUShoesSize(size: String): Boolean {
            return size.matches(Regex("^s[0-9.]+$")) && size.substring(1).toFloat() >= 20
        }

        private fun isAlphaSize(size: String): Boolean {
            return size != "one size" && size.matches(Regex("^[a-zA-Z]+$"))
        }

        private fun isUSNumSize(size: String): Boolean {
            // Digit-only sizes below 30 count as US numeric sizes, so "00" (value 0) through "24"
            // are US, and "32" through "54" fall to the EU check.
            return size.matches(Regex("^[0-9]+$")) && size.toInt() < 30
        }

        private fun isEUNumSize(size: String): Boolean {
            return size.matches(Regex("^[0-9]+$")) && size.toInt() >= 30
        }

    }
}
