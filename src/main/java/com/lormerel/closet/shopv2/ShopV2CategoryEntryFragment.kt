package com.lormerel.closet.shopv2

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnFocusChangeListener
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.ListView
import com.lormerel.closet.R
import com.lormerel.closet.data.cache.SimpleCache

/**
 * Fragment showing the category list together with a search view
 * and its search suggestions.
 */
class ShopV2CategoryEntryFragment : Fragment(), SearchView.OnQueryTextListener {
    /**
     * Root layout inflated in onCreateView; the scroll listener below also uses its window token
     * to hide the soft keyboard.
     */
    private lateinit var mView: LinearLayout
    /**
     * Holds either the list fragment the activity's fragment manager already has in
     * main_fragment_container or a new one that this fragment adds there.
     */
    private lateinit var mCategoryListFragment : ShopCategoryListFragment

    // List View to show the search suggestions
    private lateinit var mSearchSuggestionList : ListView
    // Layout View to contain search suggestion list
    private lateinit var mSearchSuggestionView: LinearLayout
    // Data Helper to hold search suggestion Data
    private var mSuggestionDataHelper : SuggestionDataHelper? = null

    /**
     * Optional outside listener, set through setSearchFocusListener, that is told of each focus
     * change of the search text before the suggestion panel is shown or hidden.
     */
    private var mSearchFocusListener: OnFocusChangeListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_shop_entry_select, container, false) as LinearLayout

        mSearchSuggestionView = mView.findViewById(R.id.search_suggestion_view)
        mSearchSuggestionList = mView.findViewById(R.id.search_suggestion_list)

        val searchView: SearchView = mView.findViewById(R.id.searchBox)
        // The box is kept expanded rather than collapsed to an icon, and it starts without focus.
        searchView.isFocusable = false
        searchView.setIconifiedByDefault(false)
        searchView.isIconified = false
        searchView.clearFocus()
        searchView.setOnQueryTextListener(this)
        // Gaining focus shows the suggestion panel. Losing focus hides the panel and empties the
        // query.
        searchView.setOnQueryTextFocusChangeListener { view, hasFocus ->
            mSearchFocusListener?.onFocusChange(view, hasFocus)

            if (hasFocus)
                mSearchSuggestionView.visibility = View.VISIBLE
            else {
                mSearchSuggestionView.visibility = View.GONE
                // Passing false clears the query without submitting it, so onQueryTextSubmit is
                // not called here.
                searchView.setQuery("", false)
            }
        }
        // Add Category Listing Fragment
        val restoredList = activity!!.supportFragmentManager.fragments
                .filterIsInstance<ShopCategoryListFragment>()
                .firstOrNull { it.id == R.id.main_fragment_container }
        // Reusing a list fragment that is already registered, for example after recreation, keeps
        // a second one from being stacked in the container. A new fragment is committed only when
        // none is found.
        mCategoryListFragment = restoredList ?: ShopCategoryListFragment()
        if (restoredList == null)
            activity!!.supportFragmentManager.beginTransaction().
                    add(R.id.main_fragment_container, mCategoryListFragment).commit()

        // Create Suggestion Helper
        val adapter = SuggestionListAdapter(activity!!)
        mSearchSuggestionList.adapter = adapter

        // The helper is given the adapter so it can fill the suggestion list itself. Candidates
        // are fetched first, and then an empty search text sets the initial suggestions.
        mSuggestionDataHelper = SuggestionDataHelper(context!!, adapter)
        mSuggestionDataHelper!!.fetchSuggestionCandidates()   // Pre-load suggestion candidates
        mSuggestionDataHelper!!.updateSuggestionBySearchText("")

        // Hide the soft keyboard while the suggestion list is scrolled
        mSearchSuggestionList.setOnScrollListener(object: AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
                // Every change of scroll state, including the return to idle, asks to hide the
                // keyboard. HIDE_NOT_ALWAYS leaves it open if the user opened it explicitly.
                val imm  = context!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(mView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }

            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // Do nothing
            }
        })

        return mView
    }

    /**
     * The text is trimmed, so "shirt " and "shirt" give the same suggestions. Returning false
     * leaves SearchView's default handling in place.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        // Show Suggestions based on search box input
        mSuggestionDataHelper!!.updateSuggestionBySearchText(newText.trim())
        return false
    }

    /**
     * The search is run with the text as typed, but the history record stores the trimmed text.
     * Returning false lets SearchView carry out its default submit action.
     */
    override fun onQueryTextSubmit(newText: String): Boolean {
        ShopV2Helper.onShopSearch(activity!!, newText)

        // Add text to Search History Cache
        SimpleCache.addSearchRecord(context, newText.trim())
        return false
    }

    /**
     * Only one listener is kept, so a later call replaces the earlier one.
     */
    fun setSearchFocusListener(listener: OnFocusChangeListener) {
        mSearchFocusListener = listener
    }

}
