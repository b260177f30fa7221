/*
 * Shows the "more" tab: a list of entries that each start another activity or open a web page, and
 * an account card that shows either a sign-in prompt or the signed-in user's profile. onCreateView
 * finds the views, sets the click handlers and registers a FirebaseAuth state listener, and each
 * of its callbacks runs updateUI. updateUI switches which account group is visible, replaces the
 * Firestore snapshot listener on the current user's document, and rebuilds the toolbar menu to
 * match the sign-in state. Signing in goes through SignInActivity with request code SIGN_IN, and a
 * RESULT_OK reply starts LogInAsyncTask, which merges local favorite shop items behind a progress
 * dialog. Signing out is offered from the toolbar behind a confirmation dialog, and onDestroyView
 * detaches both listeners.
 */
package com.lormerel.closet.morefragment

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.firebase.ui.auth.AuthUI
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.lormerel.closet.MainActivity
import com.lormerel.closet.R
import com.lormerel.closet.TrackingActivity
import com.lormerel.closet.backupfragment.BackupMenuActivity
import com.lormerel.closet.calendarfragment.CalendarActivity
import com.lormerel.closet.customizefragment.CustomizeActivity
import com.lormerel.closet.database.FavoriteItem
import com.lormerel.closet.helpfragment.HelpActivity
import com.lormerel.closet.packingfragment.PackingActivity
import com.lormerel.closet.settingsfragment.SettingsActivity
import com.lormerel.closet.social.SocialUtils
import com.lormerel.closet.social.UserListActivity
import com.lormerel.closet.social.UserPageActivity
import com.lormerel.closet.statisticsfragment.StatisticsActivity
import de.hdodenhof.circleimageview.CircleImageView

class MoreFragment : Fragment() {

    var toolbar: Toolbar? = null
    /**
     * updateUI keeps exactly one of these two groups visible: loginGroup when no user is signed
     * in, accountGroup otherwise.
     */
    var loginGroup: LinearLayout? = null
    var accountGroup: LinearLayout? = null

    /**
     * Every view field stays null until onCreateView assigns it and is then dereferenced with !!,
     * so none of them may be used before the view exists.
     */
    var userNameView: TextView? = null
    var userIdView: TextView? = null
    var userPhotoView: CircleImageView? = null

    var userPostCountView: TextView? = null
    var userFollowerCountView: TextView? = null
    var userFollowingCountView: TextView? = null

    /**
     * These layouts get fresh click listeners on every snapshot of the user document, not in
     * onCreateView.
     */
    var userPostLayout: LinearLayout? = null
    var userFollowerLayout: LinearLayout? = null
    var userFollowingLayout: LinearLayout? = null

    /**
     * Stays null until onCreateView sets it, and updateUI and updateOptionsMenu treat a null value
     * the same as "no user signed in".
     */
    internal var mAuth: FirebaseAuth? = null

    /**
     * Holds the live snapshot listener on the signed-in user's document; updateUI replaces it and
     * onDestroyView removes it.
     */
    private var registerUserData: ListenerRegistration? = null

    /**
     * The same instance has to be kept so that onDestroyView can pass it to
     * removeAuthStateListener.
     */
    private var authListener: FirebaseAuth.AuthStateListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Options callbacks are also reached through the toolbar's own click listener set in
        // onCreateView.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_more, container, false)

        toolbar = rootView.findViewById(R.id.more_toolbar)
        toolbar!!.setTitle(getString(R.string.more))
        // Toolbar item clicks are forwarded to onOptionsItemSelected, so the logout confirmation
        // is handled in one place whether the click comes from here or from the host's options
        // menu.
        toolbar!!.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                return onOptionsItemSelected(item)
            }
        })
        loginGroup = rootView.findViewById(R.id.login_group)
        val loginButton = rootView.findViewById<Button>(R.id.login_button)

        accountGroup = rootView.findViewById(R.id.account_group)
        userNameView = rootView.findViewById(R.id.account_display_name)
        userIdView = rootView.findViewById(R.id.account_user_id)
        userPhotoView = rootView.findViewById(R.id.profile_pic)

        userPostCountView = rootView.findViewById(R.id.user_post_count)
        userFollowerCountView = rootView.findViewById(R.id.user_follower_count)
        userFollowingCountView = rootView.findViewById(R.id.user_following_count)

        userPostLayout = rootView.findViewById(R.id.user_post_count_layout)
        userFollowerLayout = rootView.findViewById(R.id.user_follower_count_layout)
        userFollowingLayout = rootView.findViewById(R.id.user_following_count_layout)

        val calendarButton = rootView.findViewById<TextView>(R.id.nav_calendar)
        calendarButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(Intent(activity, CalendarActivity::class.java))
            }
        })

        val packingButton = rootView.findViewById<TextView>(R.id.nav_packing)
        packingButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(Intent(activity, PackingActivity::class.java))
            }
        })

        val statisticsButton = rootView.findViewById<TextView>(R.id.nav_statistics)
        statisticsButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(Intent(activity, StatisticsActivity::class.java))
            }
        })

        val backupButton = rootView.findViewById<TextView>(R.id.nav_backup)
        backupButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(Intent(activity, BackupMenuActivity::class.java))
            }
        })

        // The address comes from a string resource and is handed to whatever app handles
        // ACTION_VIEW for that URI.
        val websiteButton = rootView.findViewById<TextView>(R.id.nav_website)
        websiteButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val url = Uri.parse(getString(R.string.website_address))
                val intent = Intent(Intent.ACTION_VIEW, url)
                startActivity(intent)
            }
        })

        val customizeButton = rootView.findViewById<TextView>(R.id.nav_customize)
        customizeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(Intent(activity, CustomizeActivity::class.java))
            }
        })

        val settingsButton = rootView.findViewById<TextView>(R.id.nav_settings)
        settingsButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(Intent(activity, SettingsActivity::class.java))
            }
        })

        val helpButton = rootView.findViewById<TextView>(R.id.nav_help)
        helpButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(Intent(activity, HelpActivity::class.java))
            }
        })

        val followUsButton = rootView.findViewById<TextView>(R.id.nav_follow_us)
        followUsButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(Intent(activity, FollowActivity::class.java))
            }
        })

        loginButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Starting it from the fragment, not the activity, routes the result back to this
                // fragment's onActivityResult, where SIGN_IN picks it out.
                startActivityForResult(Intent(activity, SignInActivity::class.java), SIGN_IN)
            }
        })
        val editProfileButton = rootView.findViewById<Button>(R.id.edit_profile_button)
        editProfileButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // By the time a click arrives, mAuth has been set further down in onCreateView;
                // with nobody signed in the let block is skipped and nothing happens.
                val user = mAuth!!.currentUser
                user?.let{
                    val intent = Intent(activity, EditProfileActivity::class.java)
                    intent.putExtra("USER_ID", user.uid)
                    startActivity(intent)
                }
            }
        })

        // At this point mAuth is still null, so this first pass shows the sign-in group and the
        // statistics menu; Firebase calls an auth state listener as soon as it is added, so the
        // listener below brings the card up to date.
        updateUI()

        mAuth = FirebaseAuth.getInstance()
        // The listener is added once per created view and removed again in onDestroyView.
        authListener = object : FirebaseAuth.AuthStateListener {
            override fun onAuthStateChanged(it: FirebaseAuth) {
                updateUI()
            }
        }
        mAuth!!.addAuthStateListener(authListener!!)
        return rootView
    }

    /**
     * inflateMenu adds items to whatever the menu already holds, so without the clear every
     * updateUI call would append another copy of the items.
     */
    private fun updateOptionsMenu() {
        //Clear menu and inflate the proper one
        toolbar!!.menu.clear()
        if (mAuth == null || mAuth!!.currentUser == null) {
            toolbar!!.inflateMenu(R.menu.statistics_fragment)
        } else {
            toolbar!!.inflateMenu(R.menu.fragment_more)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.logout -> {
                // The confirmation dialog only signs out on the positive button; the card and menu
                // then change through the auth state listener rather than through code here.
                MaterialDialog.Builder(activity!!)
                        .content(activity!!.getString(R.string.title_confirm_signout))
                        .contentColor(Color.BLACK)
                        .positiveText(R.string.logout)
                        .negativeText(R.string.delete_negative_button)
                        .onPositive(object : MaterialDialog.SingleButtonCallback {
                            override fun onClick(dialog: MaterialDialog, action: DialogAction) {
                                // Needs the host to be MainActivity, and the dialog is dismissed
                                // right away without waiting for the sign-out task to finish.
                                AuthUI.getInstance()
                                        .signOut(activity as MainActivity)
                                        .addOnCompleteListener(object : OnCompleteListener<Void> {
                                            // onComplete runs whether the sign-out succeeded or
                                            // failed, so the "Auth"/"Logout" event is logged in
                                            // both cases; the host must be a TrackingActivity.
                                            override fun onComplete(it: Task<Void>) {
                                                (activity as TrackingActivity).logEvent("Auth", "Logout")
                                            }
                                        })
                                dialog.dismiss()
                            }
                        })
                        .onNegative(object : MaterialDialog.SingleButtonCallback {
                            override fun onClick(dialog: MaterialDialog, action: DialogAction) {
                                dialog.dismiss()
                            }
                        })
                        .show()
                // Returning true consumes the logout item; every other item falls through to the
                // superclass.
                return true
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Other request codes, and a sign-in the user cancelled, are ignored here.
        if (requestCode == SIGN_IN) {
            //If the user just signed into their account
            if (resultCode == Activity.RESULT_OK) {
                //Merge current local data with user specific data
                firstTimeLogin()
            }
        }
    }

    private fun firstTimeLogin() {
        // Passes the host activity, so the fragment has to be attached when the sign-in result
        // arrives.
        LogInAsyncTask(activity as Activity).execute()
    }

    override fun onDestroyView() {
        // Removes the snapshot registration, so the Firestore callback stops writing into views
        // that are being destroyed.
        authListener?.let { mAuth?.removeAuthStateListener(it) }
        // Clearing the field makes the let above a no-op if this runs again before a new view
        // installs another listener.
        authListener = null
        registerUserData?.remove()
        super.onDestroyView()
    }

    /**
     * Runs once from onCreateView and again on every auth state change, so each step here must be
     * safe to repeat.
     */
    private fun updateUI() {
        // The listener on the previous user's document goes first, so after a sign-out or a
        // change of user no change to that document reaches the card.
        registerUserData?.remove()
        if (mAuth == null || mAuth!!.currentUser == null) {
            loginGroup!!.visibility = View.VISIBLE
            accountGroup!!.visibility = View.GONE
        } else {
            loginGroup!!.visibility = View.GONE
            accountGroup!!.visibility = View.VISIBLE
            // With a null reference the account group is shown but no listener is attached, so the
            // card keeps whatever text it showed before.
            val currentUser = SocialUtils.getUserRef()
            currentUser?.let {
                // The listener fires once with the current document and again on each change; when
                // Firestore reports an error the snapshot is null and the card stays as it was.
                registerUserData = it.addSnapshotListener(object : EventListener<DocumentSnapshot> {
                    override fun onEvent(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
                        snapshot?.let {
                            if (snapshot.exists()) {
                                // Missing fields come back as null and are shown as defaults: with
                                // no "PID" the id line is empty, with "PID" = "abc" it reads
                                // "@abc", and a missing "postCount" shows as "0". Counts are read
                                // as Long, the type Firestore uses for integer fields.
                                val name = snapshot.data!!["name"] as String?
                                val displayId = snapshot.data!!["PID"] as String?
                                val postCount = snapshot.data!!["postCount"] as Long?
                                val followerCount = snapshot.data!!["followerCount"] as Long?
                                val followingCount = snapshot.data!!["followingCount"] as Long?

                                userNameView!!.text = name?:""
                                userIdView!!.text = if (displayId != null) {"@"+displayId} else ""
                                userPostCountView!!.text = (postCount?:0L).toString()
                                userFollowerCountView!!.text = (followerCount?:0L).toString()
                                userFollowingCountView!!.text = (followingCount?:0L).toString()

                                // A stored "profilePic" string is passed to
                                // SocialUtils.decodeBase64Image; a document without one gets the
                                // default photo resource.
                                val encodedPhoto = snapshot.data!!["profilePic"] as String?
                                if (encodedPhoto != null) {
                                    val decodedPhoto = SocialUtils.decodeBase64Image(encodedPhoto)
                                    userPhotoView!!.setImageBitmap(decodedPhoto)
                                } else {
                                    userPhotoView!!.setImageResource(R.mipmap.default_user_photo)
                                }

                                // These listeners are set again on each snapshot so that the
                                // captured name always comes from the latest document.
                                userPostLayout!!.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(view: View) {
                                        val intent = Intent(activity, UserPageActivity::class.java)
                                        // The uid is read when the click happens and uses !!,
                                        // which assumes a user is still signed in at that moment.
                                        intent.putExtra("USER_ID", mAuth!!.currentUser!!.uid)
                                        intent.putExtra("NAME", name)
                                        startActivity(intent)
                                    }
                                })
                                userFollowerLayout!!.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(view: View) {
                                        val intent = Intent(activity, UserListActivity::class.java)
                                        intent.putExtra("USER_ID", mAuth!!.currentUser!!.uid)
                                        // The "NAME" extra tells UserListActivity which list to
                                        // show: "followers" here, "following" for the layout
                                        // below.
                                        intent.putExtra("NAME", "followers")
                                        startActivity(intent)
                                    }
                                })
                                userFollowingLayout!!.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(view: View) {
                                        val intent = Intent(activity, UserListActivity::class.java)
                                        intent.putExtra("USER_ID", mAuth!!.currentUser!!.uid)
                                        intent.putExtra("NAME", "following")
                                        startActivity(intent)
                                    }
                                })
                            }
                        }
                    }
                })
            }
        }
        // Runs on both branches, so the toolbar menu always follows the sign-in state that was
        // just applied.
        updateOptionsMenu()
    }

    companion object {
        /**
         * Request code for SignInActivity, matched in onActivityResult; it only has to differ from
         * any other request code this fragment uses.
         */
        const val SIGN_IN = 25

        /**
         * Nested in the companion object, so it holds no reference to the fragment, only to the
         * activity it is given; the merge runs on a background thread between the two dialog
         * callbacks.
         */
        class LogInAsyncTask(context: Activity) : AsyncTask<Void, Void, Void>() {
            private val mDialog: ProgressDialog
            val context: Activity

            init {
                this.context = context
                mDialog = ProgressDialog(context)
            }

            override fun onPreExecute() {
                mDialog.setMessage("Merging data")
                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                mDialog.isIndeterminate = true
                // Touches outside the dialog do not close it, so the spinner stays up while the
                // merge runs.
                mDialog.setCanceledOnTouchOutside(false)
                mDialog.show()
            }

            override fun doInBackground(vararg params: Void): Void? {
                // Runs off the main thread and passes the activity as the context for the merge.
                FavoriteItem.mergeFavoriteShopItemEntries(context)
                return null
            }

            override fun onPostExecute(result: Void?) {
                super.onPostExecute(result)
                // The isShowing check skips dismissing when the dialog has already been closed
                // some other way, such as the back button.
                if (mDialog != null && mDialog.isShowing) {
                    mDialog.dismiss()
                }
            }
        }
    }
}
