/*
 * Passes a locally fetched string list to the favorites adapter's setData; a null result throws
 * from the non-null assertion.
 */
package com.lormerel.closet.shopv2.favorite

import com.lormerel.closet.data.GlobalData

import java.util.ArrayList

internal class FavoriteListListener(private val adapter: FavoriteItemRecyclerViewAdapter) : GlobalData.LocalFetchStringListListener {

    override fun onSuccess(results: ArrayList<String>?) {
        adapter.setData(results!!)
    }
}
