/*
 * Keeps brand, store and recent-search lists in memory and turns them into grouped search
 * suggestions for SuggestionListAdapter. fetchSuggestionCandidates first loads the cached lists so
 * suggestions work at once, then asks ShopAPI for fresh brand and store groupings and replaces
 * both the fields and the cache on success. updateSuggestionBySearchText rereads recent searches
 * from the cache on every call but filters whatever brand and store lists are in memory. A list
 * still null is simply left out of the suggestions.
 */
package com.lormerel.closet.shopv2

import android.content.Context
import android.util.Pair
import com.google.gson.Gson
import com.lormerel.closet.data.ShopAPI
import com.lormerel.closet.data.cache.SimpleCache
import kotlin.math.min

class SuggestionDataHelper(val context: Context, val searchListAdapter: SuggestionListAdapter) {

    /**
     * Stays null until fetchSuggestionCandidates loads it from the cache or the API; while null,
     * that group is omitted from the suggestions.
     */
    private var brandList: ArrayList<String>? = null
    private var storeList: ArrayList<String>? = null
    private var recentSearchList: ArrayList<String>? = null

    fun fetchSuggestionCandidates() {
        recentSearchList = SimpleCache.getStringList(context, SimpleCache.RECENT_SEARCH_KEY)

        // Get brand list
        brandList = SimpleCache.getStringList(context, SimpleCache.BRAND_LIST_KEY)
        val brandParams = ShopAPI.ShopParams()
        brandParams.groupby = ShopAPI.GroupBy.Brand
        ShopAPI.fetchGroupList(
            brandParams,
            object : ShopAPI.FetchOptionListListener {
                override fun onSuccess(options: List<Pair<String, Int>>) {
                    // Brand names are deduplicated case-insensitively before caching; store names
                    // below are cached as returned.
                    val originalList = ArrayList<String>(options.map { it.first })
                    brandList = ShopV2Helper.groupBrands(originalList);
                    SimpleCache.set(context, SimpleCache.BRAND_LIST_KEY, Gson().toJson(brandList))
                }
                // A failed fetch leaves the list loaded from the cache in place.
                override fun onFailure(t: Throwable?) {}
            }
        )

        // Get store list
        storeList = SimpleCache.getStringList(context, SimpleCache.STORE_LIST_KEY)
        val storeParams = ShopAPI.ShopParams()
        storeParams.groupby = ShopAPI.GroupBy.Store
        ShopAPI.fetchGroupList(
            storeParams,
            object : ShopAPI.FetchOptionListListener {
                override fun onSuccess(options: List<Pair<String, Int>>) {
                    storeList = ArrayList<String>(options.map { it.first })
                    SimpleCache.set(context, SimpleCache.STORE_LIST_KEY, Gson().toJson(storeList))
                }
                override fun onFailure(t: Throwable?) {}
            }
        )
    }

    fun updateSuggestionBySearchText(text: String) {
        recentSearchList = SimpleCache.getStringList(context, SimpleCache.RECENT_SEARCH_KEY)

        // Only groups given an entry below reach the adapter; a missing key means that group is
        // not shown.
        val newSuggestion = HashMap<SuggestionGroup, List<String>>()
        recentSearchList?.let {
            if (text.isEmpty()) {
                // With no text, only recent searches are offered: up to the first 10 in stored
                // order.
                newSuggestion[SuggestionGroup.RECENT_SEARCH] = it.subList(0, min(10, it.size))
            } else {
                // Case-insensitive substring match, so "ni" matches both "Nike" and "Zenith".
                val filteredList = it.filter { item ->
                    item.toLowerCase().contains(text.toLowerCase())
                }
                newSuggestion[SuggestionGroup.RECENT_SEARCH] =
                    filteredList.subList(0, min(10, filteredList.size))
            }
        }

        brandList?.let {
            if (text.isNotEmpty()) {
                val filteredList = it.filter { item ->
                    item.toLowerCase().contains(text.toLowerCase())
                }.sorted()
                newSuggestion[SuggestionGroup.BRAND] =
                    filteredList.subList(0, min(10, filteredList.size))
            }
        }

        storeList?.let {
            if (text.isNotEmpty()) {
                val filteredList = it.filter { item ->
                    item.toLowerCase().contains(text.toLowerCase())
                }.sorted()
                newSuggestion[SuggestionGroup.STORE] =
                    filteredList.subList(0, min(10, filteredList.size))
            }
        }

        searchListAdapter.setSuggestion(newSuggestion)
    }

}
