/*
 * Lists the users a given user follows or is followed by. The NAME extra both picks the title and
 * names the subcollection of the user document that is queried. Up to 100 of its document ids are
 * fed as uids to UserListAdapter in a single-column grid. An auth listener rebinds the rows when
 * the sign-in state changes.
 */
package com.lormerel.closet.social

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import com.lormerel.closet.R
import com.lormerel.closet.TrackingActivity

class UserListActivity : TrackingActivity() {
    private var mAuthStateListener: FirebaseAuth.AuthStateListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setContentView(R.layout.activity_user_list)

        val userID = intent.getStringExtra("USER_ID")
        val name = intent.getStringExtra("NAME")

        fun titleFor(following: Boolean) : Int =
            if (following) R.string.title_following
            else R.string.title_followers

        // Only the exact value "following" selects the following title; any other value, null
        // included, gives the followers title.
        title = getString(titleFor(name == "following"))

        val listView = findViewById(R.id.user_list_view) as RecyclerView
        listView.setHasFixedSize(true)

        // A span count of 1 lays the grid out as one vertical column.
        val layoutManager = GridLayoutManager(this, 1)
        listView.layoutManager = layoutManager

        val userDoc = SocialUtils.getUserRefById(userID)
        // The safe-call chain means that when getUserRefById returns null no query runs and the
        // list stays empty.
        userDoc?.collection(name)?.limit(100)?.get()?.addOnCompleteListener(object : OnCompleteListener<QuerySnapshot> {
            override fun onComplete(task: Task<QuerySnapshot>) {

                // A failed query has no result, so the list is shown empty.
                val docSnapshot = if (task.isSuccessful) task.result else null
                // Only document ids are used as uids; the documents' fields are ignored.
                val uids = docSnapshot?.documents?.map(DocumentSnapshot::getId) ?: emptyList()

                // The adapter is created only after the query completes, so the list has no
                // adapter until then.
                val adapter = UserListAdapter(this@UserListActivity, uids)
                listView.adapter = adapter
            }
        })

        mAuthStateListener = object : FirebaseAuth.AuthStateListener {
            override fun onAuthStateChanged(firebaseAuth: FirebaseAuth) {
                // The null check covers auth changes that arrive before the query has finished;
                // notifyDataSetChanged rebinds every row.
                if (listView.adapter != null)
                    listView.adapter?.notifyDataSetChanged()
            }
        }
        FirebaseAuth.getInstance().addAuthStateListener(mAuthStateListener!!)
    }

    override fun onDestroy() {
        mAuthStateListener?.let { FirebaseAuth.getInstance().removeAuthStateListener(it) }
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Returning true shows the options menu, although no menu items are inflated here.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return when (id) {
            // The up arrow enabled in onCreate closes this screen and returns to the previous one.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
