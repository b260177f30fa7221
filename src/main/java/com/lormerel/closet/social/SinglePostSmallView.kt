/*
 * Shows a compact card for one post: a square image, at most two lines of text, and a like count
 * beside a heart icon. Everything is driven by setPostID, which attaches a Firestore snapshot
 * listener on the post document to refresh the image, text and count. If a user is signed in at
 * that moment, it also attaches a second listener on that user's document in the post's "likes"
 * subcollection. That listener switches the heart between filled pink and black outline, and
 * rewires its tap to delete or create the like. The two ListenerRegistration fields hold the
 * active listeners, so a later setPostID call removes the old ones before attaching new ones.
 */
package com.lormerel.closet.social

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.nostra13.universalimageloader.core.ImageLoader
import com.lormerel.closet.Constants
import com.lormerel.closet.R
import com.lormerel.closet.SquareImageView
import com.lormerel.closet.TrackingActivity

// This is custom-view
class SinglePostSmallView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Id from the latest setPostID call; the like tap handler reads it when logging the event, so
     * it must be set before any like is written.
     */
    private lateinit var _PostID: String
    private lateinit var postImage: SquareImageView
    private lateinit var postText: TextView
    private lateinit var likeImage: ImageView
    private lateinit var likeText: TextView

    /**
     * Listener on the post document; kept so a repeat setPostID call can stop updates for the
     * previously shown post from reaching these views.
     */
    private var unregisterData: ListenerRegistration? = null
    /**
     * Listener on the current user's like document; only assigned when a user was signed in when
     * setPostID ran.
     */
    private var unregisterLike: ListenerRegistration? = null
    private var listenersStoppedOnDetach = false

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating with this as the root attaches the layout's children to this LinearLayout,
        // which the findViewById lookups below depend on.
        inflater.inflate(R.layout.single_post_small, this)

        postImage = findViewById(R.id.image) as SquareImageView
        postText = findViewById(R.id.text) as TextView
        likeImage = findViewById(R.id.like_image) as ImageView
        likeText = findViewById(R.id.like_text) as TextView

        orientation = LinearLayout.VERTICAL
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (listenersStoppedOnDetach) {
            listenersStoppedOnDetach = false
            setPostID(_PostID)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (unregisterData != null) {
            listenersStoppedOnDetach = true
        }
        unregisterData?.remove()
        unregisterData = null
        unregisterLike?.remove()
        unregisterLike = null
    }

    /**
     * Until this is called the card shows only the inflated layout's defaults; calling it again
     * with another id rebinds the same views.
     */
    fun setPostID(postID: String) {
        this._PostID = postID

        val firebaseAuth = FirebaseAuth.getInstance()
        val currentUser = firebaseAuth.currentUser

        // Removing the old listener first keeps snapshots from two posts from overwriting each
        // other on the same views.
        unregisterData?.remove()
        unregisterData = SocialUtils.getPostRef(postID).addSnapshotListener(object : EventListener<DocumentSnapshot> {
            override fun onEvent(snapshot: DocumentSnapshot?, exception: FirebaseFirestoreException?) {
                // A null snapshot, which comes with an error, leaves the views showing whatever
                // they last displayed.
                if (snapshot != null) {
                    try {
                        // Any exception during parsing or binding ends this update, leaving views
                        // not yet reached unchanged.
                        val postData = PostData(snapshot.data)

                        ImageLoader.getInstance().displayImage(postData.imageUrl, postImage, Constants.UniversalImageLoaderOptions.POST_OPTIONS)
                        // The tap handler is replaced on every snapshot, so it always acts on the
                        // newest postData.
                        postImage.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                // A post with a dlink opens it through ACTION_VIEW and lets the
                                // system pick a handler; otherwise SinglePostActivity opens with
                                // the id under "POST_ID".
                                if (postData.dlink != null) {
                                    val dlinkUri = Uri.parse(postData.dlink)
                                    val dlinkIntent = Intent(Intent.ACTION_VIEW, dlinkUri)

                                    context.startActivity(dlinkIntent)
                                } else {
                                    val intent = Intent(context, SinglePostActivity::class.java)
                                    intent.putExtra("POST_ID", postID)

                                    context.startActivity(intent)
                                }
                            }
                        })

                        // Null or empty text uses GONE rather than INVISIBLE, so the text row
                        // takes no space and the card shrinks.
                        if (postData.postText == null || postData.postText!!.length == 0) {
                            postText.visibility = View.GONE
                        } else {
                            postText.visibility = View.VISIBLE
                            postText.text = postData.postText
                        }

                        postText.maxLines = 2

                        // Null and zero are both treated as no likes and show the action_like_now
                        // prompt; for example, a likeCount of 3 shows "3".
                        if ((postData.likeCount == null) || (postData.likeCount != null) && (postData.likeCount!! == 0L)) {
                            likeText.text = context.getString(R.string.action_like_now)
                        } else {
                            likeText.text = postData.likeCount.toString()
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        })

        // With no user signed in when this runs, the heart stays an outline and a tap only starts
        // the sign-in check, whose callback does nothing in this view.
        if (currentUser == null) {
            unregisterLike?.remove()
            likeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_favorite_border_black))
            likeImage.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(context, R.color.black), PorterDuff.Mode.SRC_IN))
            likeImage.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    SocialUtils.signInCheckAsync(context, object : SocialUtils.OnGetBooleanListener {
                        override fun onSuccess(isSignedIn: Boolean) {
                        }
                    })
                }
            })
        } else {

            // A like is a document keyed by the user's uid under the post's likes subcollection;
            // whether it exists decides the liked state.
            val reference = SocialUtils.getPostRef(postID).collection("likes").document(currentUser.uid)

            unregisterLike?.remove()
            // This listener also fires after this view's own set or delete, so the icon updates
            // through Firestore rather than directly on tap.
            unregisterLike = reference.addSnapshotListener(object : EventListener<DocumentSnapshot> {
                override fun onEvent(snapshot: DocumentSnapshot?, exception: FirebaseFirestoreException?) {
                    // An existing like document means liked: the heart is filled pink, and a tap
                    // removes the like.
                    if ((snapshot != null) && snapshot.exists()) {
                        likeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_favorite_black))
                        likeImage.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(context, R.color.like_pink), PorterDuff.Mode.SRC_IN))
                        likeImage.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                SocialUtils.signInCheckAsync(context, object : SocialUtils.OnGetBooleanListener {
                                    override fun onSuccess(isSignedIn: Boolean) {
                                        if (isSignedIn) {
                                            // Deleting the document makes the listener above see
                                            // it missing and switch to the outline state.
                                            reference.delete()
                                        }
                                    }
                                })
                            }
                        })
                    } else {
                        // No like document means not liked: the heart is a black outline, and a
                        // tap creates the like.
                        likeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_favorite_border_black))
                        likeImage.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(context, R.color.black), PorterDuff.Mode.SRC_IN))
                        likeImage.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                SocialUtils.signInCheckAsync(context, object : SocialUtils.OnGetBooleanListener {
                                    override fun onSuccess(isSignedIn: Boolean) {
                                        if (isSignedIn) {
                                            val map = mapOf(
                                                "liked" to true
                                            )
                                            // The write triggers the listener, which fills the
                                            // heart; the following logging cast requires the
                                            // hosting context to be a TrackingActivity.
                                            reference.set(map)
                                            (context as TrackingActivity).logEventWithString("Social", "LikePost", "item_id", _PostID)
                                        }
                                    }
                                })
                            }
                        })
                    }
                }
            })
        }
    }
}
