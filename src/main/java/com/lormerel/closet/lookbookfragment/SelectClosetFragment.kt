/*
 * Shows the user's closet items in a grid so one can be picked. onCreateView builds the grid
 * first, then loads the items and attaches the adapter. The list comes from ClosetItem.filterItems
 * with a ClosetParams built here.
 */
package com.lormerel.closet.lookbookfragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lormerel.closet.Constants
import com.lormerel.closet.R
import com.lormerel.closet.closetfragment.ClosetImageRecyclerViewAdapter
import com.lormerel.closet.database.ClosetItem
import com.lormerel.closet.database.ClosetParams

class SelectClosetFragment : Fragment() {
    private var mView: View? = null
    private var mRecyclerView: RecyclerView? = null
    private var mLayoutManager: RecyclerView.LayoutManager? = null
    private var mAdapter: ClosetImageRecyclerViewAdapter? = null

    private var mGridSize = 0
    private var mClosetItemList: List<ClosetItem>? = null
    private var mClosetParams: ClosetParams? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_select_closet, container, false)
        // The grid's column count comes from Constants.getGridSize for this activity and is reused
        // for the GridLayoutManager below.
        mGridSize = Constants.getGridSize(activity as Context)
        mRecyclerView = mView!!.findViewById<RecyclerView>(R.id.select_closet_recycler_view)
        mRecyclerView!!.setHasFixedSize(true)
        mLayoutManager = GridLayoutManager(activity as Context, mGridSize)
        mRecyclerView!!.setLayoutManager(mLayoutManager)
        mClosetParams = ClosetParams(true)

        // Must run before setAdapter, because on the first call mAdapter is still null and
        // loadClosetItems is what creates it.
        loadClosetItems()
        mRecyclerView!!.setAdapter(mAdapter)
        return mView
    }

    private fun loadClosetItems() {
        // Re-queries with the same mClosetParams each time, so the list reflects whatever
        // filterItems returns at call time.
        mClosetItemList = ClosetItem.filterItems(mClosetParams!!)
        // The adapter is built once; later calls hand the new list to the existing adapter through
        // setItems instead of replacing it.
        if (mAdapter == null) mAdapter = ClosetImageRecyclerViewAdapter(activity as Context, mClosetItemList)
        else mAdapter!!.setItems(mClosetItemList)
    }
}
