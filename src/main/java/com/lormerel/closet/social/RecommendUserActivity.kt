/*
 * Shows a one-column list of user IDs. On creation it fetches recommended users through
 * SocialUtils and installs a UserListAdapter, which is empty if the call fails. Submitting a
 * search looks up one user by PID and swaps the adapter data to that UID, or to an empty list.
 * Closing the search view restores the recommended list. recommendUserList is the state that the
 * fetch and the close handler share.
 */
package com.lormerel.closet.social

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.widget.SearchView

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.lormerel.closet.R
import com.lormerel.closet.TrackingActivity

import org.json.JSONObject

class RecommendUserActivity : TrackingActivity(), SearchView.OnQueryTextListener {
    /**
     * Set from the intent in onCreate, then read when the menu is built to decide whether search
     * starts expanded.
     */
    private var openSearchBar = false
    private var searchView: SearchView? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Filled once by the recommend call and kept so that closing search can restore it.
     */
    private var recommendUserList: ArrayList<String> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        @Suppress("UsePropertyAccessSyntax")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setContentView(R.layout.activity_recommend_user)
        title = getString(R.string.title_social_search)

        // 検索バーを開くフラグ
        openSearchBar = intent.getBooleanExtra("OPEN_SEARCH_BAR", false)

        // RecyclerView ユーザー一覧
        recyclerView = findViewById(R.id.user_list_view)
        recyclerView!!.setHasFixedSize(true)
        // A span count of 1 makes the grid a plain vertical list.
        val layoutManager = GridLayoutManager(this, 1)
        recyclerView!!.layoutManager = layoutManager

        // UserList
        SocialUtils.callWithUserAsync("userrecommend", mapOf(), object: SocialUtils.OnGetJsonObjectListener {
            override fun onSuccess(result: JSONObject?) {
                if (result != null){
                    val json = result.getJSONArray("Result")
                    for (i in 0 until json.length()) {
                        // Every element of Result must be a String, or the cast throws.
                        val userInfo = json.get(i) as String
                        recommendUserList.add(userInfo)
                    }

                    val adapter = UserListAdapter(this@RecommendUserActivity, recommendUserList)
                    recyclerView!!.adapter = adapter
                }
            }

            // An adapter is still installed, holding whatever the list has, so later searches and
            // closes find one and call setData.
            override fun onFailed(error: Any?) {
                val adapter = UserListAdapter(this@RecommendUserActivity, recommendUserList)
                recyclerView!!.adapter = adapter
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // add menu items to the Toolbar
        menuInflater.inflate(R.menu.activity_shop, menu)

        val searchMenuItem = menu.findItem(R.id.search)
        searchView = searchMenuItem.actionView as SearchView
        searchView!!.isIconified = !openSearchBar
        searchView!!.setOnQueryTextListener(this)
        searchView!!.queryHint = getString(R.string.search_user_placeholder)
        searchView!!.setOnCloseListener( object: android.widget.SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                // The adapter is null while the recommend call is still pending, and in that case
                // closing changes nothing.
                val adapter = recyclerView!!.adapter
                if (adapter!=null) {
                    (recyclerView!!.adapter as UserListAdapter).setData(recommendUserList)
                }
                // Returning false lets the SearchView collapse as usual.
                return false
            }
        })
        return true
    }

    override fun onQueryTextSubmit(newText: String): Boolean {
        // For example, " Alice " becomes "alice" before the lookup.
        val queryPID = newText.toLowerCase().trim()
        SocialUtils.getUserRefByPID(queryPID)!!.get().addOnCompleteListener( object: OnCompleteListener<DocumentSnapshot> {
            override fun onComplete(task: Task<DocumentSnapshot>) {
                val adapterData = ArrayList<String>()
                // A failed task or a missing document leaves adapterData empty, so the list is
                // cleared rather than kept.
                if (task.isSuccessful && task.result!!.exists())
                {
                    adapterData.add(task.result!!.data!!["UID"] as String)
                }
                val adapter = recyclerView!!.adapter
                if (adapter!=null) {
                    (recyclerView!!.adapter as UserListAdapter).setData(adapterData)
                }
                else{
                    // This runs when no adapter exists yet; a later recommend result then replaces
                    // it with the recommended list.
                    val tmpAdapter = UserListAdapter(this@RecommendUserActivity, adapterData)
                    recyclerView!!.adapter = tmpAdapter
                }
            }
        })
        // Returning false leaves default submit handling to the SearchView.
        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {
        // Typing alone never searches; only a submit does.
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow enabled in onCreate simply closes this screen.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
