/*
 * Shows one user's profile page. It reads USER_ID and NAME from the launching intent, builds a
 * UserPageHeaderView for that user, and lists up to 50 of the user's newest posts in a
 * single-column grid through PostAdapter. Loading is started by a Firebase auth state listener,
 * which also refreshes the header's follow button, so both run again after each auth state change.
 */
package com.lormerel.closet.social

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.Menu
import android.view.MenuItem
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.Query
import com.lormerel.closet.R
import com.lormerel.closet.TrackingActivity
import android.support.v7.widget.RecyclerView

class UserPageActivity : TrackingActivity() {

    private lateinit var mHeader: UserPageHeaderView
    private val mFeedRecyclerView by lazy { findViewById<RecyclerView>(R.id.mFeedRecyclerView) }
    // Set while a post query is in flight, so repeated auth callbacks don't start overlapping
    // queries.
    var loading = false
    var uid: String? = null
    var userName: String? = null
    private val mAuthStateListener = FirebaseAuth.AuthStateListener {
        loadData()
        mHeader.updateFollowButton()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        setContentView(R.layout.activity_user_page)
        uid = intent.getStringExtra("USER_ID")
        userName = intent.getStringExtra("NAME")
        title = userName
        mFeedRecyclerView.setHasFixedSize(true)
        mHeader = UserPageHeaderView(this, uid = uid, userName = userName)
        val manager = GridLayoutManager(this, 1)
        mFeedRecyclerView.layoutManager = manager
        // The adapter starts empty. The lambda gives PostAdapter the same header view every time
        // and ignores its second argument.
        mFeedRecyclerView.adapter = PostAdapter(ArrayList<String>(), this) {
            context, _ -> mHeader
        }
        FirebaseAuth.getInstance().addAuthStateListener(mAuthStateListener)
    }

    override fun onDestroy() {
        FirebaseAuth.getInstance().removeAuthStateListener(mAuthStateListener)
        super.onDestroy()
    }

    // Queries the user's post subcollection, newest first by ts, and turns each document into a
    // path: uid u1 and document id p9 give "u1/post/p9". That list replaces the adapter's data,
    // and a missing result gives an empty list.
    private fun loadData() {
        if (loading) return
        loading = true
        SocialUtils.getUserRefById(uid!!)
                ?.collection("post")
                ?.orderBy("ts", Query.Direction.DESCENDING)
                ?.limit(50)
                ?.get()
                ?.addOnCompleteListener {
                    if (!it.isSuccessful) {
                        loading = false
                        return@addOnCompleteListener
                    }
                    val list = it.result
                            ?.documents
                            ?.map {
                                "$uid/post/${it.id}"
                            } ?: emptyList()
                    (mFeedRecyclerView.adapter as PostAdapter)
                            .setData(ArrayList(list))
                    loading = false
                }
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        return true
    }

    // The up arrow finishes the activity instead of navigating to a parent screen.
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }
}
