/*
 * Shows the user's wish-list products in a grid and keeps that grid current. onCreateView builds
 * the recycler view and adapter, then creates two callbacks that both feed the adapter: a
 * ValueEventListener for database snapshots and a FavoriteListListener for a local string list.
 * load hands both to GlobalData.getWishList. Reloads happen on swipe-to-refresh and on a
 * "FAVORITE_UPDATE" broadcast, whose receiver is registered in onCreateView and unregistered in
 * onDestroyView. The database listener is passed to unSubscribeWishList in onDestroy.
 */
package com.lormerel.closet.shopv2.favorite

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.lormerel.closet.Constants
import com.lormerel.closet.R
import com.lormerel.closet.data.GlobalData
import com.lormerel.closet.lookbookfragment.SelectUsingItemActivity
import com.lormerel.closet.shopv2.shopstyle.ShopStyleUtils
import com.lormerel.closet.social.CreateCollageLookActivity

class FavoriteFragment : Fragment() {

    var mValueEventListener: ValueEventListener? = null
    var mLocalListener: GlobalData.LocalFetchStringListListener? = null

    var mRecyclerView: RecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_favorite, container, false)
        val defaultGridColNumberShop = Constants.getGridSizeForShop(activity)
        mRecyclerView = root.findViewById<View>(R.id.favorite_shop_item_recycler_view) as RecyclerView
        mRecyclerView!!.setHasFixedSize(true)
        // set the layout manager for list
        val colNumber = if (context is SelectUsingItemActivity || context is CreateCollageLookActivity) {
            Constants.getGridSize(activity)
        } else {
            defaultGridColNumberShop
        }
        val gridLayoutManager = GridLayoutManager(activity, colNumber)
        mRecyclerView!!.layoutManager = gridLayoutManager

        val mAdapter = FavoriteItemRecyclerViewAdapter(activity!!)
        mRecyclerView!!.adapter = mAdapter

        val swipeLayout = root.findViewById<View>(R.id.layout_swipe_refresh) as SwipeRefreshLayout
        swipeLayout.setOnRefreshListener {
            load()
            // The spinner is hidden as soon as load returns, not when a listener delivers data.
            swipeLayout.isRefreshing = false
        }

        mValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                // Turns the snapshot into product ids and replaces the adapter's data.
                val items = GlobalData.getProductIdsFromSnapshot(dataSnapshot)
                mAdapter.setData(items)
            }

            override fun onCancelled(databaseError: DatabaseError?) {
                ShopStyleUtils.alertConnectError(context)
            }
        }
        mLocalListener = FavoriteListListener(mAdapter)
        // Both listener fields must be set before this first load, because load passes them as
        // they currently are.
        load()
        context!!.registerReceiver(mBroadcastReceiver, IntentFilter("FAVORITE_UPDATE"))
        return root
    }

    override fun onDestroyView() {
        context!!.unregisterReceiver(mBroadcastReceiver)
        super.onDestroyView()
    }

    private fun load() {
        GlobalData.getWishList(mValueEventListener, mLocalListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        GlobalData.unSubscribeWishList(mValueEventListener)
    }

    /**
     * Created as a property initializer, so it already exists when onCreateView registers it.
     */
    var mBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            load()
        }
    }

    /**
     * Does nothing until onCreateView has set the recycler view.
     */
    fun scrollToTop() {
        mRecyclerView?.scrollToPosition(0)
    }
}
