/*
 * The sign-in screen. MoreFragment starts it for a result (RESULT_OK after a sign-in starts the
 * favourites merge); SocialUtils.signInCheckAsync, the follow and my-feed hints and GlobalData's
 * saved-search check just start it and learn of the sign-in through their auth state listeners.
 * It hands over to FirebaseUI's sign-in flow and finishes with RESULT_OK once a user is signed in,
 * RESULT_CANCELED otherwise.
 */
package com.lormerel.closet.morefragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseAuth
import com.lormerel.closet.TrackingActivity

class SignInActivity : TrackingActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            startActivityForResult(AuthUI.getInstance().createSignInIntentBuilder().build(), RC_SIGN_IN)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            if (resultCode == Activity.RESULT_OK && FirebaseAuth.getInstance().currentUser != null) {
                setResult(Activity.RESULT_OK)
            }
            finish()
        }
    }

    companion object {
        private const val RC_SIGN_IN = 1
    }
}
