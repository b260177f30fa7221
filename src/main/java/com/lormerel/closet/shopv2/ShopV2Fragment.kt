/*
 * Builds a shop screen with a left list of four section labels, a right container that shows the
 * fragment for the picked label, and a search box with a suggestion panel. A tap on a label goes
 * to loadFragment, which creates that section's fragment the first time and hands it to
 * showFragment. showFragment hides every section fragment in the activity's fragment manager, then
 * shows or adds the chosen one. Typed text refreshes the suggestions, and a submitted query starts
 * a shop search and is saved as a search record.
 */
package com.lormerel.closet.shopv2

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView

import com.lormerel.closet.R
import com.lormerel.closet.data.cache.SimpleCache

/**
 * Shop screen with a search box, a search suggestion list and a list of
 * shop sections (categories, brands, retailers, saved searches).
 */
class ShopV2Fragment : Fragment(), SearchView.OnQueryTextListener {

    /**
     * Each section fragment is created the first time its label is picked and reused after that;
     * null means the section has not been picked yet.
     */
    private var mBrandListFragment: ShopOptionListFragment? = null
    private var mCategoryListFragment: ShopCategoryListFragment? = null
    private var mStoreListFragment: ShopOptionListFragment? = null
    private var mSavedSearchFragment: ShopOptionListFragment? = null
    /**
     * Set in onCreateView; the query callbacks use it with !!, so they must not run before the
     * view exists.
     */
    private var mSuggestionDataHelper: SuggestionDataHelper? = null
    private lateinit var mSearchSuggestionView: LinearLayout
    private lateinit var mSearchSuggestionList: ListView
    private lateinit var mView: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_shop_v2, container, false) as LinearLayout
        mSearchSuggestionView = mView.findViewById(R.id.search_suggestion_view)
        mSearchSuggestionList = mView.findViewById(R.id.search_suggestion_list)
        val searchView = mView.findViewById<View>(R.id.searchBox) as SearchView
        val leftList = mView.findViewById<View>(R.id.left_list) as ListView

        // Makes the field not focusable, expands it and clears focus, so it does not start
        // focused.
        searchView.isFocusable = false
        searchView.setIconifiedByDefault(false)
        searchView.isIconified = false
        searchView.clearFocus()
        searchView.setOnQueryTextListener(this)
        searchView.setOnQueryTextFocusChangeListener (object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, isFocused: Boolean) {
                // Focus shows the suggestion panel; losing focus hides it and clears the query
                // text without submitting it.
                if (isFocused){
                    mSearchSuggestionView.visibility = View.VISIBLE
                } else{
                    mSearchSuggestionView.visibility = View.GONE
                    searchView.setQuery("", false)
                }
            }
        })

        // loadFragment matches on these same resolved strings, so the labels must resolve to
        // distinct texts. If two were equal, the first matching when branch would always win.
        val listItems = listOf(R.string.shop_category,
                R.string.shop_brand,
                R.string.shop_retailer, R.string.shop_fast).map { getString(it) }

        with(leftList) {
            adapter = ArrayAdapter(this@ShopV2Fragment.context, android.R.layout.simple_list_item_1, listItems)

            onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Skips the click once the fragment is detached, because loadFragment calls
                    // getString and activity.
                    if (isAdded) {
                        loadFragment(listItems[position])
                        if (view != null) {
                            // childCount covers only the row views currently attached to the list:
                            // all of them are reset to grey, then the tapped row is set to white.
                            for (i in 0 until parent!!.childCount) {
                                parent.getChildAt(i).setBackgroundColor(ContextCompat.getColor(this@ShopV2Fragment.context!!, R.color.grey100))
                            }
                            view.setBackgroundColor(ContextCompat.getColor(this@ShopV2Fragment.context!!, R.color.white))
                        }
                    }
                }
            }

            // Select the first section once the list is laid out
            post {
                // Opens the first label, the category section, by default. If the list has no
                // child yet, view is null: the section still loads but no row is highlighted.
                performItemClick(getChildAt(0), 0, getItemIdAtPosition(0))
            }
        }

        // The same adapter goes to the helper, which fills it. Fetching candidates and then
        // updating with empty text fills the list before anything is typed.
        val adapter = SuggestionListAdapter(activity!!)
        mSearchSuggestionList.adapter = adapter
        mSuggestionDataHelper = SuggestionDataHelper(context!!, adapter)
        mSuggestionDataHelper!!.fetchSuggestionCandidates()
        mSuggestionDataHelper!!.updateSuggestionBySearchText("")

        mSearchSuggestionList.setOnScrollListener(object : AbsListView.OnScrollListener{
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
                // Any scroll state change hides the soft keyboard, using the root view's window
                // token.
                val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(mView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
            override fun onScroll(view: AbsListView?, firstVisibleItem: Int,
                                  visibleItemCount: Int, totalItemCount: Int) { }
        })

        return mView
    }

    /**
     * A label that matches no branch does nothing. Brand, retailer and saved-search all use
     * ShopOptionListFragment and differ only in the FRAGMENT_TAG int they receive.
     */
    private fun loadFragment(selectedItem: String) {
        when (selectedItem) {
            getString(R.string.shop_category) -> {
                if (mCategoryListFragment == null) {
                    mCategoryListFragment = ShopCategoryListFragment()
                }
                showFragment(mCategoryListFragment!!, selectedItem)
            }
            getString(R.string.shop_brand) -> {
                if (mBrandListFragment == null) {
                    val bundle = Bundle()
                    bundle.putInt("FRAGMENT_TAG", ShopOptionListFragment.BRAND_LIST)
                    mBrandListFragment = ShopOptionListFragment()
                    mBrandListFragment!!.arguments = bundle
                }
                showFragment(mBrandListFragment!!, selectedItem)
            }
            getString(R.string.shop_retailer) -> {
                if (mStoreListFragment == null) {
                    val bundle = Bundle()
                    bundle.putInt("FRAGMENT_TAG", ShopOptionListFragment.STORE_LIST)
                    mStoreListFragment = ShopOptionListFragment()
                    mStoreListFragment!!.arguments = bundle
                }
                showFragment(mStoreListFragment!!, selectedItem)
            }
            getString(R.string.shop_fast) -> {
                if (mSavedSearchFragment == null) {
                    val bundle = Bundle()
                    bundle.putInt("FRAGMENT_TAG", ShopOptionListFragment.SAVED_SEARCH_LIST)
                    mSavedSearchFragment = ShopOptionListFragment()
                    mSavedSearchFragment!!.arguments = bundle
                }
                showFragment(mSavedSearchFragment!!, selectedItem)
            }
        }

    }

    /**
     * Key example: a ShopOptionListFragment under label "Brand" gets the key
     * "ShopOptionListFragment#Brand". The label is needed because three sections share one class.
     */
    private fun showFragment(fragment: Fragment, tag: String) {
        val fragmentKey = fragment.javaClass.simpleName + "#" + tag
        val manager = activity!!.supportFragmentManager
        val fragmentTransaction = manager.beginTransaction()
        manager.fragments.forEach {
            // A fragment is hidden only when its class simple name equals one of the two TAG
            // constants.
            if (it.javaClass.simpleName == ShopOptionListFragment.TAG || it.javaClass.simpleName == ShopCategoryListFragment.TAG) {
                fragmentTransaction.hide(it)
            }
        }

        // A fragment already registered under the key is shown rather than adding the cached field
        // instance again.
        val existingFragment = manager.findFragmentByTag(fragmentKey)
        if (existingFragment != null) {
            fragmentTransaction.show(existingFragment)
        } else {
            fragmentTransaction.add(R.id.right_fragment_container, fragment, fragmentKey)
        }

        // Commits even after the activity state is saved, at the risk of losing this transaction
        // on restore.
        fragmentTransaction.commitAllowingStateLoss()
    }

    override fun onQueryTextChange(newText: String): Boolean {
        // The text is trimmed, so leading or trailing spaces alone give the same suggestions as
        // the bare text.
        mSuggestionDataHelper!!.updateSuggestionBySearchText(newText.trim())
        return false
    }

    /**
     * The untrimmed text goes to the search while the trimmed text is cached; returning false
     * leaves the SearchView's own submit handling in place.
     */
    override fun onQueryTextSubmit(newText: String): Boolean {
        // Shop search
        ShopV2Helper.onShopSearch(activity!!, newText)
        // Cache search query
        SimpleCache.addSearchRecord(context, newText.trim())
        return false
    }


}
