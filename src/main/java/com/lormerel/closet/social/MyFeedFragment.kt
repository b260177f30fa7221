/*
 * Shows the signed-in user's own posts in a single-column list, or a hint when the device is
 * offline or no one is signed in. onCreateView sets up the list with an empty PostAdapter and
 * registers an auth listener. Auth changes, pull-to-refresh and the hint's refresh button all go
 * through loadView, which chooses between the hint and the list and then calls loadData. loadData
 * fetches post ids from Firestore and passes them to the adapter, and the loading flag drops calls
 * made while a fetch is still running.
 */
package com.lormerel.closet.social

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.Query
import com.lormerel.closet.Constants
import com.lormerel.closet.HintView
import com.lormerel.closet.R
import com.lormerel.closet.morefragment.SignInActivity

class MyFeedFragment : Fragment() {

    var mHintView: HintView? = null
    var mRecyclerView: RecyclerView? = null

    /**
     * True from the start of a Firestore fetch until its completion callback runs, so repeated
     * refreshes do not start parallel queries.
     */
    var loading = false

    /**
     * Kept so that onDestroyView can remove the same listener instance.
     */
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
        mRecyclerView!!.layoutManager = GridLayoutManager(activity, 1)
        mRecyclerView!!.adapter = PostAdapter(ArrayList<String>(), activity!!)

        val swipeRefreshLayout: SwipeRefreshLayout = view.findViewById(R.id.layout_swipe_refresh)
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadView()
                // The fetch in loadData is asynchronous, so the spinner is hidden at once rather
                // than when the data arrives.
                swipeRefreshLayout.isRefreshing = false
            }

        })

        val auth = FirebaseAuth.getInstance()
        // Firebase calls auth state listeners when they are added and again on each sign-in or
        // sign-out, so this listener makes the first load and also reloads after the account
        // changes.
        mAuthStateListener = FirebaseAuth.AuthStateListener {
            loadView()
        }
        auth.addAuthStateListener(mAuthStateListener!!)

        return view
    }

    override fun onDestroyView() {
        // Removed before the view is released so that later auth changes no longer call loadView.
        mAuthStateListener?.let { FirebaseAuth.getInstance().removeAuthStateListener(it) }
        mAuthStateListener = null
        super.onDestroyView()
    }

    /**
     * Checks connectivity first and then sign-in; only when both pass is the list shown and
     * filled.
     */
    fun loadView() {

        // No internet connection.
        if (Constants.isInternetAvailable(context) == false) {

            mHintView!!.visibility = View.VISIBLE
            mRecyclerView!!.visibility = View.GONE

            // getString needs the fragment to be attached; when it is not, the hint becomes
            // visible but its text and button are not updated.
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

        // Account not signed in.
        val auth = FirebaseAuth.getInstance()
        if (auth.currentUser == null) {

            mHintView!!.visibility = View.VISIBLE
            mRecyclerView!!.visibility = View.GONE
            mHintView!!.setText(getString(R.string.account_login_hint), getString(R.string.login))
            mHintView!!.setButtonClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    startActivity(Intent(context, SignInActivity::class.java))
                }
            })
            return
        }

        // Hide hint view and show the feed.
        mHintView!!.visibility = View.GONE
        mRecyclerView!!.visibility = View.VISIBLE

        loadData()
    }

    fun loadData() {
        if (loading) {
            return
        }

        loading = true

        // When the reference is null, the flag is cleared and the adapter keeps its current data.
        val userRef = SocialUtils.getUserRef()

        if (userRef == null) {
            loading = false
            return
        }

        // Returns the newest posts first, sorted by ts in descending order and capped at 50
        // documents.
        userRef.collection("post")
                .orderBy("ts", Query.Direction.DESCENDING)
                .limit(50)
                .get()
                .addOnCompleteListener {
                    val postIds = ArrayList<String>()
                    // A failed query gives no documents, so setData receives an empty list and the
                    // feed is cleared.
                    val documents = if (it.isSuccessful) it.result?.documents else null
                    if (documents != null) {
                        for (snapshot in documents) {
                            // Each id has the form <uid>/post/<documentId>, using the uid of
                            // whoever is signed in when the result arrives.
                            postIds.add("${FirebaseAuth.getInstance().currentUser?.uid}/post/${snapshot.id}")
                        }
                    }

                    // The callback can run after the view is gone, so the adapter is updated only
                    // while the list and its adapter still exist.
                    if (mRecyclerView != null && mRecyclerView!!.adapter != null) {
                        (mRecyclerView!!.adapter as PostAdapter).setData(postIds)
                    }

                    loading = false
                }
    }

    fun scrollToTop() {
        mRecyclerView!!.scrollToPosition(0)
    }
}
