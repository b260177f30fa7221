/*
 * Shows the posts tagged with the hashtag in the screen title as a two-column grid, loaded from
 * Firestore in pages of 50, newest first. The lastTS field holds a cursor: the timestamp of the
 * oldest post loaded so far. Each loadData call continues after that cursor and appends to the
 * adapter. The call can come from onCreate, pull-to-refresh or scrolling near the end. The loading
 * flag lets only one page request run at a time.
 */
package com.lormerel.closet.social

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.lormerel.closet.R
import com.lormerel.closet.TrackingActivity

class HashTagActivity : TrackingActivity() {

    var mRecyclerView: RecyclerView? = null

    // timestamp of the last loaded post, used for paging
    var lastTS : Any? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        setContentView(R.layout.fragment_feed)
        setTitle(intent.getStringExtra("TITLE"))
        mRecyclerView = findViewById<View>(R.id.feed) as RecyclerView?
        mRecyclerView!!.setHasFixedSize(true)
        // GridLayoutManager extends LinearLayoutManager, which the cast in the scroll listener
        // depends on.
        val layoutManager = GridLayoutManager(this, 2)
        mRecyclerView!!.layoutManager = layoutManager
        mRecyclerView!!.adapter = PostAdapter(ArrayList<String>(), this, true)

        // The first page loads with lastTS still null, so the query starts at the newest post.
        loadData()

        val refreshLayout = findViewById<SwipeRefreshLayout>(R.id.layout_swipe_refresh)
        refreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {

            override fun onRefresh() {
                // lastTS and the list are cleared here, so a pull-to-refresh reloads from the
                // newest post.
                if (!loading) {
                    lastTS = null
                    mRecyclerView!!.adapter = PostAdapter(ArrayList<String>(), this@HashTagActivity, true)
                }
                loadData()
                refreshLayout.isRefreshing = false
            }
        })


        mRecyclerView!!.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                val layoutManager: LinearLayoutManager = LinearLayoutManager::class.java.cast(recyclerView!!.getLayoutManager())
                val totalItemCount = layoutManager.itemCount
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()

                // Example: with 50 items and the last visible position at 45, 45 + 5 >= 50, so the
                // next page is requested.
                var endHasBeenReached: Boolean = lastVisibleItem + visibleThreshold >= totalItemCount
                if (totalItemCount > 0 && endHasBeenReached && !loading) {
                    loadData()
                }
            }
        });
    }

    /**
     * Shared by refresh and scroll triggers; cleared when a request completes, successful or not.
     */
    var loading = false
    /**
     * How many items from the end the next page is requested.
     */
    var visibleThreshold = 5

    private fun loadData() {
        if (loading) {
            return
        }
        loading = true

        // the title starts with the '#' sign
        val product = title.subSequence(1, title.length).toString()
        // Tag documents are keyed by lower-case name, so a title of "#Denim" queries
        // hashtag/denim/posts, ordered by "ts" descending.
        var query = FirebaseFirestore.getInstance().collection("hashtag").document(product.toLowerCase())
                .collection("posts").orderBy("ts", Query.Direction.DESCENDING)
        if (lastTS != null) {
            // Resume strictly after the last loaded timestamp so the previous page is not returned
            // again.
            query = query.startAfter(lastTS!!)
        }
        query.limit(50).get().addOnCompleteListener(object: OnCompleteListener<QuerySnapshot> {
            override fun onComplete(p0: Task<QuerySnapshot>) {
                if (p0.isSuccessful) {

                    // Each post document's "path" field becomes one adapter entry.
                    val posts = p0.result!!.documents.map { it.data!!["path"] } as ArrayList<String>

                    if(posts.size > 0) {
                        // In a descending page the last document has the oldest ts, which becomes
                        // the cursor; an empty page leaves lastTS unchanged.
                        lastTS = p0.result!!.documents[posts.size - 1].data!!["ts"]
                        (mRecyclerView!!.adapter as PostAdapter).appendData(posts)
                    }
                }
                loading = false
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Returning true displays the options menu, though no items are inflated here.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId
        when (id) {
            android.R.id.home -> {
                // The action bar's up arrow closes this screen.
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
