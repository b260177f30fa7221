/*
 * Shows recommended posts in a two-column grid and loads more of them as the user nears the end.
 * onCreateView sets up an empty PostAdapter, pull-to-refresh, an auth listener and a scroll
 * listener. Refresh and auth changes go through loadView, which either shows an offline hint or
 * calls loadData for the first page. Scrolling to within visibleThreshold items of the end calls
 * loadMoreData, using the current item count as the offset. Both loaders share the loading flag,
 * so only one recommend call runs at a time; one replaces the adapter's data and the other appends
 * to it.
 */
package com.lormerel.closet.social

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.firebase.auth.FirebaseAuth
import com.lormerel.closet.Constants
import com.lormerel.closet.HintView
import com.lormerel.closet.R
import org.json.JSONObject

class PopularFeedFragment : Fragment() {

    var mHintView: HintView? = null
    var mRecyclerView: RecyclerView? = null
    /**
     * How close the last visible position may come to the end of the list before the next page is
     * requested.
     */
    var visibleThreshold = 5
    /**
     * Set by both loadData and loadMoreData while a recommend call is pending, and cleared in both
     * its success and failure callbacks.
     */
    var loading = false

    private var mAuthStateListener: FirebaseAuth.AuthStateListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_feed, container, false)

        mHintView = view.findViewById(R.id.hint_view)
        mRecyclerView = view.findViewById(R.id.feed)

        mRecyclerView!!.setHasFixedSize(true)
        mRecyclerView!!.layoutManager = GridLayoutManager(activity, 2)
        mRecyclerView!!.adapter = PostAdapter(ArrayList<String>(), activity!!, true)

        val swipeRefreshLayout: SwipeRefreshLayout = view.findViewById(R.id.layout_swipe_refresh)
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadView()
                // The request is asynchronous, so the spinner is hidden at once rather than when
                // results arrive.
                swipeRefreshLayout.isRefreshing = false
            }

        })

        val auth = FirebaseAuth.getInstance()
        // Runs when the listener is registered and on each sign-in or sign-out, which gives the
        // first load; loadView here does not require a signed-in user.
        mAuthStateListener = FirebaseAuth.AuthStateListener {
            loadView()
        }
        auth.addAuthStateListener(mAuthStateListener!!)

        mRecyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // GridLayoutManager is a subclass of LinearLayoutManager, so this cast gives
                // access to findLastVisibleItemPosition.
                val layoutManager = LinearLayoutManager::class.java.cast(recyclerView!!.layoutManager)
                val totalItemCount = layoutManager.itemCount
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()

                // Example: with 50 items and visibleThreshold 5, last visible position 45 gives 45
                // + 5 >= 50, so loadMoreData(50) runs; position 44 gives 49 and does not.
                val isLastItem = lastVisibleItem + visibleThreshold >= totalItemCount
                // The totalItemCount > 0 check keeps an empty list from paging before the first
                // page arrives, and !loading ignores scroll events while a call is pending.
                if (totalItemCount > 0 && isLastItem && !loading) {
                    loadMoreData(totalItemCount)
                }
            }
        })

        return view
    }

    override fun onDestroyView() {
        // Removed before the view is released so that later auth changes no longer call loadView.
        mAuthStateListener?.let { FirebaseAuth.getInstance().removeAuthStateListener(it) }
        mAuthStateListener = null
        super.onDestroyView()
    }

    /**
     * Checks only connectivity before showing the list and requesting the first page.
     */
    fun loadView() {

        // No internet connection.
        if (Constants.isInternetAvailable(context) == false) {

            mHintView!!.visibility = View.VISIBLE
            mRecyclerView!!.visibility = View.GONE

            if (isAdded) {
                mHintView!!.setText(getString(R.string.alert_internet_connection_failed), getString(R.string.refresh))
                mHintView!!.setButtonClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        loadView()
                    }
                })
            }

            return
        }

        // Hide hint view and show the feed.
        mHintView!!.visibility = View.GONE
        mRecyclerView!!.visibility = View.VISIBLE

        loadData()
    }

    private fun loadData() {
        if (loading) {
            return
        }

        loading = true

        // Sends no offset, so this requests the first page; the returned ids replace whatever the
        // adapter currently holds.
        SocialUtils.callWithUserOptionalAsync("recommend", emptyMap(), object: SocialUtils.OnGetJsonObjectListener {
            override fun onSuccess(result: JSONObject?) {

                if (result != null) {
                    // The ids are read as strings from the Result array and kept in the same
                    // order.
                    val resultArray = result.getJSONArray("Result")
                    val dataArray = ArrayList<String>()
                    var i = 0
                    val length = resultArray.length()
                    while (i < length) {
                        dataArray.add(resultArray.getString(i))
                        i++
                    }

                    (mRecyclerView!!.adapter as PostAdapter).setData(dataArray)
                }

                loading = false
            }

            // On failure the list stays as it was; only the flag is cleared, so a later refresh or
            // scroll can try again.
            override fun onFailed(error: Any?) {

                loading = false
            }
        })
    }

    private fun loadMoreData(offset: Int) {
        if (loading) {
            return
        }

        loading = true

        // The offset is the number of items already in the list, sent as a string in the offset
        // parameter.
        SocialUtils.callWithUserOptionalAsync("recommend", mapOf("offset" to offset.toString()), object: SocialUtils.OnGetJsonObjectListener {
            override fun onSuccess(result: JSONObject?) {

                if (result != null) {
                    val resultArray = result.getJSONArray("Result")
                    val dataArray = ArrayList<String>()
                    var i = 0
                    val length = resultArray.length()
                    while (i < length) {
                        dataArray.add(resultArray.getString(i))
                        i++
                    }

                    (mRecyclerView!!.adapter as PostAdapter).appendData(dataArray)
                }

                loading = false
            }

            override fun onFailed(error: Any?) {

                loading = false
            }
        })
    }

    fun scrollToTop() {
        mRecyclerView!!.scrollToPosition(0)
    }
}
