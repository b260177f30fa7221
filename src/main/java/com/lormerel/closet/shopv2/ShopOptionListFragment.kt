/*
 * Shows one of three option lists in a single ListView: brands, stores or saved searches, chosen
 * by the integer stored under "FRAGMENT_TAG" in the arguments. Brand and store lists are fetched
 * once through ShopAPI.fetchGroupList, with a progress dialog shown until the callback arrives.
 * The saved-search list is filled by two callbacks, a database ValueEventListener and a local
 * fetch listener, and each rebuilds mAdapter and the row click handler. Tapping a row hands the
 * chosen label or saved item to ShopV2Helper together with the host activity. The stored listener
 * is handed back to GlobalData when the fragment is destroyed.
 */
package com.lormerel.closet.shopv2

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.lormerel.closet.R
import com.lormerel.closet.data.GlobalData
import com.lormerel.closet.data.ShopAPI
import com.lormerel.closet.database.FastShopItem
import com.lormerel.closet.shopv2.shopstyle.ShopStyleUtils

class ShopOptionListFragment : Fragment() {
    private var mListView: ListView? = null
    private var mAdapter: ArrayAdapter<String>? = null
    private var mProgressDialog: ProgressDialog? = null
    /**
     * Kept so onDestroy can pass the same listener to GlobalData.unSubscribeSavedSearchList. It
     * stays null unless renderSavedSearchList ran.
     */
    private var mValueEventListener: ValueEventListener? = null

    companion object {
        /**
         * Values of the "FRAGMENT_TAG" argument that select which list onCreateView renders. Any
         * other value leaves the list view without an adapter.
         */
        val BRAND_LIST: Int = 0
        val STORE_LIST: Int = 1
        val SAVED_SEARCH_LIST: Int = 2
        val TAG = ShopOptionListFragment::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.shop_list_fragment, container, false)

        // Arguments must be set before the view is created, because the !! throws when they are
        // absent.
        val param1 = arguments!!.getInt("FRAGMENT_TAG")
        // Created before any render call because renderBrandList and renderStoreList show it at
        // once and hide it in their callbacks.
        mProgressDialog = ProgressDialog(context)
        mListView = view.findViewById<ListView>(R.id.shop_list_view)
        if(param1 == BRAND_LIST) {
            renderBrandList()
        } else if(param1 == STORE_LIST) {
            renderStoreList()
        } else if(param1 == SAVED_SEARCH_LIST) {
            renderSavedSearchList()
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mProgressDialog?.dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the listener registered in renderSavedSearchList, or passes null when another
        // list was shown.
        GlobalData.unSubscribeSavedSearchList(mValueEventListener)
    }

    private fun renderBrandList() {
        mProgressDialog!!.show()
        val params = ShopAPI.ShopParams().apply {
            groupby = ShopAPI.GroupBy.Brand
        }
        ShopAPI.fetchGroupList(params, object: ShopAPI.FetchOptionListListener {
            override fun onSuccess(options: List<Pair<String, Int>>) {
                mProgressDialog!!.hide()
                if (context == null) return
                // Only the String of each pair is kept. groupBrands then builds the list that is
                // displayed, so click positions index into brands, not brandNames.
                val brandNames = ArrayList(options.map { it.first })
                val brands = ShopV2Helper.groupBrands(brandNames)
                mAdapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, brands)
                mListView!!.adapter = mAdapter
                mListView!!.onItemClickListener = object: AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // The position indexes the same list that was given to the adapter, so the
                        // tapped row and the chosen option always match.
                        ShopV2Helper.onSelectBrandOption(activity!!, brands[position])
                    }
                }
            }

            override fun onFailure(t: Throwable?) {
                mProgressDialog!!.hide()
                alertConnectionError()
            }
        })
    }

    private fun renderStoreList() {
        mProgressDialog!!.show()
        val params = ShopAPI.ShopParams().apply {
            groupby = ShopAPI.GroupBy.Store
        }
        ShopAPI.fetchGroupList(params, object: ShopAPI.FetchOptionListListener {
            override fun onSuccess(options: List<Pair<String, Int>>) {
                mProgressDialog!!.hide()
                if (context == null) return
                val stores = ArrayList(options.map { it.first })
                // Natural String order is case-sensitive, so "B" sorts before "a".
                stores.sort()
                mAdapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, stores)
                mListView!!.adapter = mAdapter
                mListView!!.onItemClickListener = object: AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        ShopV2Helper.onSelectStoreOption(activity!!, stores[position])
                    }
                }
            }

            override fun onFailure(t: Throwable?) {
                mProgressDialog!!.hide()
                alertConnectionError()
            }
        })
    }

    private fun renderSavedSearchList() {
        GlobalData.unSubscribeSavedSearchList(mValueEventListener)
        mValueEventListener = object: ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot?) {
                if (context == null) return
                // The !! makes a null result from GlobalData throw here instead of showing an
                // empty list.
                val savedSearchItems = GlobalData.getSavedSearchItemsFromSnapshot(snapshot)!!
                val names = savedSearchItems.map { it.name }
                mAdapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, names)
                mListView!!.adapter = mAdapter
                // The handler captures this snapshot's savedSearchItems, so each update replaces
                // the adapter and the handler together.
                mListView!!.onItemClickListener = object: AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // Any exception raised while opening the saved search is reported as a
                        // connection error, so it does not crash the fragment.
                        try {
                            ShopV2Helper.onShopSavedSearch(activity!!, savedSearchItems[position])
                        } catch(e:Exception) {
                            alertConnectionError()
                        }
                    }
                }
            }

            override fun onCancelled(error: DatabaseError?) {
                // Reports with the fragment's context directly, without the isAdded check that
                // alertConnectionError applies.
                ShopStyleUtils.alertConnectError(context)
            }

        }
        // The local callback shows FastShopItem fastName values and searches by that name. Both
        // callbacks replace the adapter and handler, so whichever runs last decides what the rows
        // show and what a tap does.
        GlobalData.subscribeSavedSearchList(mValueEventListener, object : GlobalData.LocalFetchFastShopItemListListener {
            override fun onSuccess(items: ArrayList<FastShopItem>?) {
                if (context == null) return
                val items = items!!
                val names = items.map { it.fastName }
                mAdapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, names)
                mListView!!.adapter = mAdapter
                mListView!!.onItemClickListener = object: AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        try {
                            ShopV2Helper.onShopSearch(activity!!, names[position])
                        } catch(e:Exception) {
                            alertConnectionError()
                        }
                    }
                }
            }
        })
    }

    /**
     * The isAdded check skips the alert when a late callback arrives after the fragment has been
     * detached and has no activity.
     */
    fun alertConnectionError() {
        if(isAdded) {
            ShopStyleUtils.alertConnectError(activity)
        }
    }
}
