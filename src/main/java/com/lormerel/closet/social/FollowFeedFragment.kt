/*
 * Shows the signed-in user's timeline as a one-column list of post paths, or a hint view when no
 * user is signed in or the timeline is empty. loadView decides between the login hint and the
 * feed. For the feed, it first shows the cached "timeline" result and then calls loadData.
 * loadData makes a server call and then a Firestore read, and caches any non-empty result. A
 * snapshot listener on the user document runs loadView again whenever followingCount changes after
 * its first value. The loading flag keeps these triggers from starting overlapping requests.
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
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.ListenerRegistration
import com.lormerel.closet.HintView
import com.lormerel.closet.R
import com.lormerel.closet.morefragment.SignInActivity
import org.json.JSONObject

class FollowFeedFragment : Fragment() {

    /**
     * Handle for the user-document snapshot listener, kept so onDestroyView can detach it.
     */
    private var registerFollower: ListenerRegistration? = null
    // Removed with the views, so that a sign-in or sign-out after they are gone (e.g. after the
    // app was closed and opened again) does not reach this detached fragment.
    private val authListener = FirebaseAuth.AuthStateListener { loadView() }

    // -1 means the count has not been received yet
    var mFollowingCount : Long? = -1

    /**
     * Set while a timeline request is in flight so loadData ignores overlapping calls; every
     * completion path of that request clears it again.
     */
    var loading = false


    var mRecyclerView : RecyclerView? = null
    var mHintView : HintView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_feed, container, false)

        mHintView = view.findViewById<View>(R.id.hint_view) as HintView?
        mRecyclerView = view.findViewById<View>(R.id.feed) as RecyclerView?
        mRecyclerView!!.setHasFixedSize(true)
        val layoutManager = GridLayoutManager(activity, 1)
        mRecyclerView!!.layoutManager = layoutManager
        // The adapter starts empty; loadView fills it from the cache and then from the server.
        mRecyclerView!!.adapter = PostAdapter(ArrayList<String>(), activity!!)


        val refreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.layout_swipe_refresh)
        refreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {

            override fun onRefresh() {
                loadView()
                // The spinner is hidden right away, not when the request finishes.
                refreshLayout.isRefreshing = false
            }
        })
        // Any sign-in or sign-out runs loadView again, switching between the login hint and the
        // feed; Firebase also calls this listener once on registration, which gives the first
        // load.
        FirebaseAuth.getInstance().addAuthStateListener(authListener)
        // With no user reference no follow listener is registered, so following changes do not
        // reload the feed.
        SocialUtils.getUserRef()?.let { userRef ->
            registerFollower = userRef.addSnapshotListener(EventListener<DocumentSnapshot> { snapshot, e ->
                if (snapshot != null && snapshot.exists()) {
                    val d = snapshot!!.data!!
                    // Integer fields come back from Firestore as Long, so a missing or non-Long
                    // field yields null and is ignored.
                    val followingCount: Long? = d["followingCount"] as Long?
                    if (followingCount != null && followingCount != mFollowingCount) {
                        // skip the reload for the first received count
                        if (mFollowingCount == null || mFollowingCount != -1L) {
                            // Example: the first snapshot with count 3 arrives while
                            // mFollowingCount is -1, so 3 is stored without a reload; a later 4
                            // reloads and stores 4; a repeated 4 fails the inequality and does
                            // nothing.
                            loadView()
                        }

                        mFollowingCount = followingCount
                    }
                }
            })
        }


        return view
    }

    override fun onDestroyView() {
        // Detach the snapshot listener so it cannot call loadView after the views are gone.
        registerFollower?.remove()
        FirebaseAuth.getInstance().removeAuthStateListener(authListener)
        super.onDestroyView()
    }

    /**
     * Needs the views from onCreateView, since both views are dereferenced with !!.
     */
    fun loadView() {
        val firebaseAuth = FirebaseAuth.getInstance()
        if (firebaseAuth.currentUser == null) {
            mHintView!!.visibility = View.VISIBLE
            mRecyclerView!!.visibility = View.GONE

            val hintText = getString(R.string.account_login_hint)
            val buttonText = getString(R.string.login)
            mHintView!!.setText(hintText, buttonText)
            mHintView!!.setButtonClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    startActivity(Intent(context, SignInActivity::class.java))
                }
            })
        }else{
            mHintView!!.visibility = View.GONE
            mRecyclerView!!.visibility = View.VISIBLE

            // Cached paths from the last non-empty fetch are shown first, so the feed is not blank
            // while loadData waits.
            val localData =  SocialUtils.readCachedResult(activity, "timeline")
            if (localData != null) {
                (mRecyclerView!!.adapter as PostAdapter).setData(localData)
            }
            loadData()
        }
    }

    /**
     * Two steps: the "timeline" call returns a document id under "Result". That document in the
     * user's postSeries collection holds a "posts" list of maps, and their "Path" values become
     * the adapter data.
     */
    private fun loadData() {
        if (loading) {
            return
        }
        loading = true
        SocialUtils.callWithUserAsync("timeline", mapOf(), object: SocialUtils.OnGetJsonObjectListener {
            override fun onSuccess(result: JSONObject?) {
                if (result != null) {
                    val key = result.getString("Result")
                    SocialUtils.getUserRef()?.let { userRef ->
                        userRef.collection("postSeries").document(key).get().addOnCompleteListener(object: OnCompleteListener<DocumentSnapshot> {
                            override fun onComplete(p0: Task<DocumentSnapshot>) {
                                // Cleared before the result is examined, so later refreshes can
                                // run whatever this snapshot holds.
                                loading = false
                                if (p0.isSuccessful) {
                                    if(p0.result!!.exists()) {
                                        val posts = (p0.result!!.data!!["posts"] as List<Map<String, Any>>).map { it["Path"] as String } as ArrayList<String>
                                        // An empty series swaps the feed for a hint that links to
                                        // user recommendations, and the cache is left unchanged.
                                        if (posts.size == 0) {
                                            mHintView!!.visibility = View.VISIBLE
                                            mRecyclerView!!.visibility = View.GONE


                                            // getString needs the fragment to be attached, so the
                                            // texts are set only while it is added.
                                            if (isAdded) {
                                                val hintText = getString(R.string.empty_feed_hint)
                                                val buttonText = getString(R.string.title_recommend_users)
                                                mHintView!!.setText(hintText, buttonText)
                                                mHintView!!.setButtonClickListener(object : View.OnClickListener {
                                                    override fun onClick(v: View?) {
                                                        startActivity(Intent(context, RecommendUserActivity::class.java))
                                                    }
                                                })

                                            }
                                        } else {
                                            // Only a non-empty list is cached, so the next
                                            // loadView shows it before fetching again.
                                            SocialUtils.cacheResult(activity, posts, "timeline")
                                            (mRecyclerView!!.adapter as PostAdapter).setData(posts)
                                        }
                                    }
                                }
                            }
                        })
                    }?: kotlin.run {
                        // No user reference means no second request, so the flag is released here.
                        loading = false
                    }

                }else{
                    // A null result ends the request without touching the views.
                    loading = false
                }
            }

            override fun onFailed(error: Any?) {
                loading = false

            }
        })
    }



    /**
     * Relies on onCreateView having created the list.
     */
    fun scrollToTop() {
        mRecyclerView!!.scrollToPosition(0)
    }

}
