/*
 * Shows a grid of shop items filtered by a ShopParams set read from the launching intent, and lets
 * the user refine those filters or keep them as a saved search. onCreate parses the params and
 * keeps a deep copy from launch time. It then builds the grid and adapter and starts loading the
 * saved-search list. The refine button sends both the current and the launch-time params to
 * ShopRefineActivity, and an OK result replaces mParams and reloads the adapter. mSavedSearchList
 * drives the favorite menu icon: each change calls invalidateOptionsMenu or updateSaveFastIcon,
 * which checks whether mParams matches an entry.
 */
package com.lormerel.closet.shopv2

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import com.github.clans.fab.FloatingActionButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.lormerel.closet.Constants
import com.lormerel.closet.R
import com.lormerel.closet.TrackingActivity
import com.lormerel.closet.closetfragment.InputDialogFragment
import com.lormerel.closet.data.GlobalData
import com.lormerel.closet.data.ShopAPI
import com.lormerel.closet.shopv2.refine.ShopRefineActivity

class ShopItemsActivity : TrackingActivity() {

    /**
     * The live filter set, handed to the adapter and compared by equality against saved entries.
     * It is replaced by a new object on each refine result.
     */
    internal var mParams = ShopAPI.ShopParams()
    private var mInitParams = ShopAPI.ShopParams() // params used to initialize the shop recycler view
    /**
     * Stays -1 when the intent has no SHOP_GROUP extra. It is only passed on, unchanged, to the
     * refine screen.
     */
    private var mFilterGroup: Int = 0

    private var mTitle: String? = null

    /**
     * Saved searches, newest first. saveSearch inserts at index 0, and a database fetch replaces
     * the whole list, dropping any entries added locally before it arrived.
     */
    internal var mSavedSearchList: ArrayList<GlobalData.SavedSearchItem> = ArrayList()

    private lateinit var mProgressBar: ProgressBar
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: ShopItemRecyclerViewAdapter
    private var mGridSize: Int = 0
    private lateinit var mLayoutManager: RecyclerView.LayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mTitle = intent.getStringExtra("TITLE")
        mFilterGroup = intent.getIntExtra("SHOP_GROUP", -1)

        val shopParamsAsJson = intent.getStringExtra("SHOP_PARAMS")
        if (shopParamsAsJson != null) {
            mParams = ShopAPI.ShopParams.fromString(shopParamsAsJson)
        }
        // The default ordering is applied before the deep copy, so mInitParams carries it as well.
        if (mParams.orderBy == null) {
            mParams.orderBy = ShopAPI.OrderBy.AddedTimeDesc
        }
        // params used to initialize the shop recycler view
        // changes to filters will change mParams
        // so we use mInitParams for refining
        mInitParams = mParams.deepCopy()

        setContentView(R.layout.activity_shop_items)
        title = mTitle

        mProgressBar = findViewById(R.id.shop_items_progress_bar)
        mRecyclerView = findViewById(R.id.shop_items_recycler_view)
        mRecyclerView.setHasFixedSize(true)

        val context = this@ShopItemsActivity
        // check if there is internet
        // if there isn't, don't load shopitems from database
        if (!Constants.isInternetAvailable(context)) {
            removeProgressBar()
            Constants.alertInternetUnavailable(context)
            return
        }

        // get shop mode
        val shopMode = intent.getSerializableExtra("MODE")
                ?: Constants.SHOP_MODE.DEFAULT

        // get grid size
        mGridSize = if (shopMode == Constants.SHOP_MODE.SELECT || shopMode == Constants.SHOP_MODE.COLLAGE) {
            Constants.getGridSize(context)
        } else {
            Constants.getGridSizeForShop(context)
        }

        mLayoutManager = GridLayoutManager(context, mGridSize)
        mRecyclerView.layoutManager = mLayoutManager

        mAdapter = ShopItemRecyclerViewAdapter(context, mParams)
        mAdapter.setMode(shopMode as Constants.SHOP_MODE)
        mRecyclerView.adapter = mAdapter


        // The progress bar covers the grid until removeProgressBar is called, which swaps the two
        // visibilities back.
        mProgressBar.visibility = View.VISIBLE
        mRecyclerView.visibility = View.GONE

        fetchSavedSearchList()

        val refineButton = findViewById<FloatingActionButton>(R.id.refine_button)
        refineButton.setOnClickListener {
            val refineIntent = Intent(this@ShopItemsActivity, ShopRefineActivity::class.java)
            refineIntent.putExtra("SHOP_PARAMS", mParams.toString())
            // mInitParams still holds the params from launch, whatever refines have changed
            // mParams since.
            refineIntent.putExtra("INIT_SHOP_PARAMS", mInitParams.toString())
            refineIntent.putExtra("SHOP_GROUP", mFilterGroup)
            startActivityForResult(refineIntent, RESULT_REFINE)
        }
    }

    fun removeProgressBar() {
        mProgressBar.visibility = View.GONE
        mRecyclerView.visibility = View.VISIBLE
    }


    private fun fetchSavedSearchList() {
        val fetchDatabaseListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                // The whole list is replaced with the snapshot result. invalidateOptionsMenu then
                // re-runs onCreateOptionsMenu so the favorite icon reflects the loaded entries.
                mSavedSearchList = GlobalData.getSavedSearchItemsFromSnapshot(dataSnapshot) as ArrayList<GlobalData.SavedSearchItem>
                invalidateOptionsMenu()
            }

            // Fetch errors are ignored, and the list keeps whatever it held before.
            override fun onCancelled(databaseError: DatabaseError?) {}
        }
        val fetchLocalListener = GlobalData.LocalFetchFastShopItemListListener { }
        GlobalData.getSavedSearchList(fetchDatabaseListener, fetchLocalListener)
    }

    /**
     * Check if current [mParams] is saved.
     *
     * @return the index of current [mParams] in [mSavedSearchList],
     * -1 if current [mParams] is not in saved
     */
    private fun isCurrentParamsSaved(): Int {
        // A linear scan using params equality that returns the first match. If entries 0 and 2
        // both equal mParams, it returns 0.
        for (i in mSavedSearchList.indices) {
            if (mSavedSearchList[i].params.equals(mParams)) {
                return i
            }
        }
        return -1
    }

    /**
     * An exact, case-sensitive comparison: a name differing only in case is not a duplicate.
     */
    internal fun isSavedSearchNameDuplicate(name: String): Boolean {
        for (item in mSavedSearchList) {
            if (item.name == name) {
                return true
            }
        }
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.shop_items_save, menu)
        val saveFastItem = menu.findItem(R.id.shop_items_save)
        updateSaveFastIcon(saveFastItem)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The filled icon means mParams matches a saved entry, and the outline means it does not.
     */
    internal fun updateSaveFastIcon(saveFastItem: MenuItem) {
        val index = isCurrentParamsSaved()
        if (index >= 0) {
            saveFastItem.icon = ContextCompat.getDrawable(this, R.drawable.ic_favorite_black)
        } else {
            saveFastItem.icon = ContextCompat.getDrawable(this, R.drawable.ic_favorite_border_black)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }

            R.id.shop_items_save -> {
                // The same button toggles between saving and removing, based on whether the
                // current params are already saved.
                val index = isCurrentParamsSaved()
                if (index >= 0) {
                    removeSavedSearch(item, index)
                } else {
                    saveSearch(item)
                }
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun saveSearch(item: MenuItem) {
        val dialog = InputDialogFragment()
        val b = Bundle()
        // The dialog is prefilled with a name derived from the current params, which the user may
        // edit.
        b.putString(InputDialogFragment.Extra.SAVED_SEARCH_NAME, ShopAPI.getSavedSearchNameFromParams(mParams))
        dialog.arguments = b

        dialog.setOnInputListener(object : InputDialogFragment.InputListener {
            override fun onInput(name: String) {

                // Empty and duplicate names are rejected with a toast, and nothing is saved.
                if (name.isEmpty()) {
                    Toast.makeText(this@ShopItemsActivity, R.string.alert_type_save_search_name, Toast.LENGTH_LONG).show()
                    return
                }

                if (isSavedSearchNameDuplicate(name)) {
                    Toast.makeText(this@ShopItemsActivity, R.string.alert_duplicate_save_search_name, Toast.LENGTH_LONG).show()
                    return
                }

                val savedItem = GlobalData.SavedSearchItem()
                savedItem.name = name
                // This stores the current mParams object itself. A later refine assigns a new
                // object to mParams, so this entry keeps the params as they were when saved.
                savedItem.params = mParams

                // The entry is inserted before persisting. On failure, index 0 is removed again,
                // which assumes nothing else has been inserted at the front in between.
                mSavedSearchList.add(0, savedItem)
                GlobalData.setSavedSearchList(this@ShopItemsActivity, mSavedSearchList, object : GlobalData.FetchBooleanListener {
                    override fun onSuccess(success: Boolean) {
                        if (success) {
                            updateSaveFastIcon(item)
                            val toastMsg = String.format(getString(R.string.shop_add_to_fast), savedItem.name)
                            Toast.makeText(this@ShopItemsActivity, toastMsg, Toast.LENGTH_SHORT).show()
                        } else {
                            // remove item from list if item fails to be pushed to database
                            mSavedSearchList.removeAt(0)
                        }
                    }
                })
            }
        })

        dialog.show(fragmentManager, "saveSearchDialog")
    }

    private fun removeSavedSearch(item: MenuItem, index: Int) {
        // The name is read before removal because the success toast needs it after the entry is
        // gone.
        val savedSearchName = mSavedSearchList[index].name
        // The entry is removed from the list before persisting. Only the success branch updates
        // the icon and shows a toast.
        val removedItem = mSavedSearchList.removeAt(index)
        GlobalData.setSavedSearchList(this, mSavedSearchList, object : GlobalData.FetchBooleanListener {
            override fun onSuccess(success: Boolean) {
                if (success) {
                    updateSaveFastIcon(item)
                    val toast = String.format(getString(R.string.shop_remove_from_fast), savedSearchName)
                    Toast.makeText(this@ShopItemsActivity, toast, Toast.LENGTH_SHORT).show()
                } else {
                    // put the item back if the removal fails to be pushed to database
                    mSavedSearchList.add(minOf(index, mSavedSearchList.size), removedItem)
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed refine results are ignored, keeping the current params and data.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                RESULT_REFINE -> {
                    if (data != null) {
                        // show mProgressBar and hide mRecyclerView while the new data set loads
                        mProgressBar.visibility = View.VISIBLE
                        mRecyclerView.visibility = View.GONE


                        val resultParams = data.getStringExtra("SHOP_PARAMS")
                        // The result is parsed with Gson directly, and, unlike in onCreate, no
                        // default orderBy is applied. mInitParams is left untouched, so later
                        // refines still receive the launch-time params.
                        mParams = Gson().fromJson(resultParams, ShopAPI.ShopParams::class.java)
                        mAdapter.updateDataSet(mParams)
                        // The grid returns to the top so the new result set is shown from its
                        // start.
                        mRecyclerView.scrollToPosition(0)
                        // The menu is refreshed so the favorite icon is checked against the new
                        // params.
                        invalidateOptionsMenu()
                    }
                }
            }
        }
    }

    companion object {

        /**
         * The request code that onActivityResult uses to recognise results from
         * ShopRefineActivity.
         */
        private const val RESULT_REFINE = 0
    }
}
