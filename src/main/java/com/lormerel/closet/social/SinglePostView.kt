/*
 * SinglePostView shows one full post card (header, tagged image, caption with hashtag and mention
 * links, time and likes). convertPostTagToTagModel turns a post's tags into TagModel objects. It
 * keeps only tags that have both text and an id, skips one fixed id, and keeps the first tag for
 * each id.
 */
package com.lormerel.closet.social

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.ListenerRegistration
import com.lormerel.closet.Constants
import com.lormerel.closet.DownloadImageTask
import com.lormerel.closet.MainActivity
import com.lormerel.closet.R
import com.lormerel.closet.TrackingActivity
import com.lormerel.closet.lookbookfragment.TagImageView
import com.lormerel.closet.lookbookfragment.TagModel

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList
import java.util.regex.Pattern

fun convertPostTagToTagModel(postTags: ArrayList<PostTag>): ArrayList<TagModel> {
    var tagModels = ArrayList<TagModel>()
    var tagNames = ArrayList<String?>()

    for (tag in postTags) {

        fun verifyTagId() : Boolean = tag.id == "8Bvkd2E/6Gs"

        // The id check means, for example, tags with ids A, B, A produce two models.
        if (tag.text != null && tag.id != null && !verifyTagId() 
            && !(tagNames.indexOf(tag.id) >= 0)) {
            val tagModel = TagModel()
            tagModel.name = tag.text
            tagModel.x = tag.left
            tagModel.y = tag.top
            tagModel.productId = tag.id

            tagModels.add(tagModel)
            tagNames.add(tag.id)
        }
    }

    return tagModels
}

class SinglePostView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {
    private var postHeader: LinearLayout
    private var profileImage: CircleImageView
    private var userNameText: TextView
    private var actionMenu: LinearLayout
    private var postImage: TagImageView
    private var postText: TextView
    private var likeImage: ImageView
    private var likeText: TextView
    private var timeText: TextView

    private var adapter: PostAdapter? = null
    private lateinit var postId: String
    private var unregisterData: ListenerRegistration? = null
    private var unregisterLike: ListenerRegistration? = null

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.single_post, this)
        postHeader = findViewById(R.id.post_owner_header_layout)
        profileImage = findViewById(R.id.profilePic)
        userNameText = findViewById(R.id.username)
        actionMenu = findViewById(R.id.action_menu)
        postImage = findViewById(R.id.image)
        postText = findViewById(R.id.text)
        likeImage = findViewById(R.id.like_image)
        likeText = findViewById(R.id.like_text)
        timeText = findViewById(R.id.time_text)
        orientation = VERTICAL
        visibility = View.GONE
    }

    fun setShowTag(showTag: Boolean) {
        postImage.setShowTag(showTag)
    }

    fun setAdapter(adapter: PostAdapter) {
        this.adapter = adapter
    }

    fun setPostID(value: String) {
        postId = value
        val firebaseAuth = FirebaseAuth.getInstance()
        val user = firebaseAuth.currentUser
        if (unregisterData != null) {
            unregisterData!!.remove()
        }

        // Any previous post listener is removed first, so a recycled view only ever reacts to the
        // post it was last given; without this, late snapshots from an earlier post would
        // overwrite this one.
        unregisterData = SocialUtils.getPostRef(value).addSnapshotListener(EventListener<DocumentSnapshot> { document, e ->
            if (document != null) {
                var isDocumentParsed = false
                try {
                    val data = document.data
                    val postData = PostData(data!!)
                    val maxWidth = MainActivity.viewWidth
                    // Scales the stored image size to the screen width while keeping its aspect
                    // ratio, e.g. width 1080 with a 540x720 image gives 1080 / 540 * 720 = 1440.
                    // An imageWidth of zero makes the double division infinite, which converts to
                    // Int.MAX_VALUE rather than throwing.
                    val newHeight = (maxWidth.toDouble() / postData.imageWidth.toDouble() * postData.imageHeight.toDouble()).toInt()
                    postImage.layoutParams.height = newHeight
                    postImage.setImage(postData.imageUrl, convertPostTagToTagModel(postData.tagList), maxWidth, newHeight)

                    postImage.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            if (postData.dlink != null) {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(postData.dlink))
                                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                // Clearing the component and selector leaves only the action, the
                                // data and the browsable category to resolve the link.
                                intent.component = null
                                intent.selector = null
                                context.startActivity(intent)
                            } else {
                                postImage.flipTag()
                            }
                        }
                    })
                    val text = postData.postText
                    if (!text.isNullOrEmpty()) {
                        val builder = SpannableString(text)
                        // A hashtag is "#" followed by at least three letters, digits or
                        // underscores, so "#ab" gets no link. The span covers the "#" too, and
                        // that full text is what the hashtag screen receives as its title.
                        val matcher = Pattern.compile("#([a-zA-Z0-9_]){3,}").matcher(text)
                        // Without LinkMovementMethod the ClickableSpans would be drawn but never
                        // get the taps.
                        postText.movementMethod = LinkMovementMethod.getInstance()
                        while (matcher.find()) {
                            val tag = matcher.group()
                            val clickableSpan = object : ClickableSpan() {
                                override fun onClick(textView: View?) {
                                    val intent = Intent(context, HashTagActivity::class.java)
                                    intent.putExtra("TITLE", tag)
                                    context.startActivity(intent)
                                }

                                override fun updateDrawState(textPaint: TextPaint) {
                                    textPaint.color = ContextCompat.getColor(context,
                                            R.color.post_blue)
                                    textPaint.isUnderlineText = false
                                }
                            }
                            builder.setSpan(clickableSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        if (!postData.mention.isNullOrEmpty()) {
                            for (mentionTag in postData.mention!!.keys) {
                                var idx = 0
                                while (idx != -1) {
                                    // The search ignores case, so "@Anna" also matches the mention
                                    // key "anna". Any text that merely starts with "@" plus the
                                    // key is matched as well, even when it is part of a longer
                                    // word.
                                    idx = text.indexOf("@" + mentionTag, idx, true)
                                    if (idx != -1) {
                                        val mentionClickableSpan = object : ClickableSpan() {
                                            override fun onClick(textView: View?) {
                                                val uid = postData.mention!![mentionTag]
                                                SocialUtils.getUserProfileAsync(uid!!, object : SocialUtils.OnGetDataListener {
                                                    override fun onSuccess(data: Map<String, Any>?) {
                                                        if (data != null) {
                                                            val intent = Intent(context, UserPageActivity::class.java)
                                                            intent.putExtra("USER_ID", uid)
                                                            intent.putExtra("NAME", data["name"] as String)
                                                            context.startActivity(intent)
                                                        }
                                                    }

                                                    override fun onFailed(error: Any?) {
                                                        // Nothing to do
                                                    }
                                                })
                                            }

                                            override fun updateDrawState(textPaint: TextPaint) {
                                                textPaint.color = ContextCompat.getColor(context,
                                                        R.color.post_blue)
                                                textPaint.isUnderlineText = false
                                            }
                                        }
                                        // The span covers the "@" plus the key, which is why one
                                        // is added to the key length.
                                        builder.setSpan(mentionClickableSpan, idx, idx + mentionTag.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                        // Moving past the match keeps the loop from finding the
                                        // same spot again. Without this step it would never end.
                                        idx += mentionTag.length + 1
                                    }
                                }
                            }
                        }
                        postText.visibility = View.VISIBLE
                        postText.text = builder
                    } else {
                        postText.visibility = View.GONE
                    }
                    timeText.text = postData.timeText
                    val likeCount = postData.likeCount
                    if (likeCount != null && likeCount != 0L) {
                        likeText.text = likeCount.toString()
                    } else {
                        likeText.text = context.getString(R.string.action_like_now)
                    }
                    // The delete/share menu is shown only when the signed-in user owns the post.
                    // Ownership is taken from the post id itself, not from the document data.
                    if (user != null && user.uid == SocialUtils.getUidFromPost(value)) {
                        actionMenu.visibility = VISIBLE
                        actionMenu.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                val builder = AlertDialog.Builder(context)
                                builder.setTitle("")
                                // The item positions 0, 1 and 2 must match the order of the labels
                                // in this array, because the "when" below switches on that index.
                                builder.setItems(arrayOf<CharSequence>(context.getString(R.string.action_delete), context.getString(R.string.action_share), context.getString(R.string.delete_negative_button))) { optionDialog, which ->
                                    when (which) {
                                        0 -> {
                                            optionDialog.dismiss()
                                            MaterialDialog.Builder(context)
                                                    .content(context.getString(R.string.alert_delete_post))
                                                    .contentColor(Color.BLACK)
                                                    .positiveText(R.string.delete_positive_button)
                                                    .negativeText(R.string.delete_negative_button)
                                                    .onPositive { dialog, _ ->
                                                        if (adapter != null) {
                                                            // The id is dropped from the adapter list before the
                                                            // remote delete is requested, so the list updates at
                                                            // once whatever the delete later returns.
                                                            adapter!!.postIDs.remove(value)
                                                            adapter!!.notifyDataSetChanged()
                                                        }
                                                        SocialUtils.deletePost(value)
                                                        dialog.dismiss()
                                                    }.onNegative { dialog, _ -> dialog.dismiss() }
                                                    .show()
                                        }
                                        1 -> {
                                            // The shared image is first downloaded to a temp file
                                            // with a .webp suffix. Nothing is shared if the
                                            // download returns no path.
                                            val path = Constants.getInternalTempImageLocation(context, ".webp")
                                            val task = DownloadImageTask(context, postData.imageUrl, path, object : DownloadImageTask.TaskListener {
                                                override fun onFinished(result: String?) {
                                                    if (result != null) {
                                                        Constants.shareImage(context, result)
                                                    }
                                                }
                                            })
                                            task.execute()
                                        }
                                        else -> optionDialog.dismiss()
                                    }
                                }
                                builder.show()
                            }
                        })
                    } else {
                        actionMenu.visibility = View.GONE
                    }
                    // showView stays inside the try so that any failure while reading the post,
                    // such as null data or missing fields, skips it and leaves isDocumentParsed
                    // false.
                    showView()
                    isDocumentParsed = true
                } catch (e: Exception) {
                    // A post that cannot be read is hidden below
                }
                // A document that exists but cannot be parsed hides the whole view instead of
                // showing it half-filled.
                if (!isDocumentParsed) {
                    hideView()
                }
            }
            // A listener error hides the view even when a document came with it.
            if (e != null) {
                hideView()
            }
        })

        val uidFromPost = SocialUtils.getUidFromPost(value)
        // The header is loaded separately from the post snapshot, from the uid held in the post
        // id, and it is not refreshed when the post changes. A failed lookup leaves the previous
        // name and picture in place.
        SocialUtils.getUserProfileAsync(uidFromPost, object : SocialUtils.OnGetDataListener {

            override fun onSuccess(data: Map<String, Any>?) {
                if (data != null && postId == value) {
                    val name = data["name"] as String?
                    userNameText.text = name
                    val profileString = data["profilePic"] as String?
                    if (profileString != null) {
                        // An undecodable picture falls back to the default photo, the same as a
                        // missing one.
                        val b = SocialUtils.decodeBase64Image(profileString)
                        if (b != null) {
                            profileImage.setImageBitmap(b)
                        } else {
                            profileImage.setImageResource(R.mipmap.default_user_photo)
                        }
                    } else {
                        profileImage.setImageResource(R.mipmap.default_user_photo)
                    }

                    postHeader.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            val intent = Intent(context, UserPageActivity::class.java)
                            intent.putExtra("USER_ID", uidFromPost)
                            intent.putExtra("NAME", name)
                            intent.putExtra("IS_FOLLOWED", false)
                            context.startActivity(intent)
                        }
                    })
                }
            }

            override fun onFailed(error: Any?) {
                // Nothing to do
            }
        })

        // The old like listener is removed whether or not a user is signed in.
        if (unregisterLike != null) {
            unregisterLike!!.remove()
            unregisterLike = null
        }
        if (user != null) {
            // A like is a document named by the user's uid under the post's "likes" collection.
            // Its existence, not its contents, marks the post as liked.
            val collection = SocialUtils.getPostRef(value).collection("likes")
            val likeDoc = collection.document(user.uid)

            unregisterLike = likeDoc.addSnapshotListener { snapshot, _ ->
                if (snapshot != null && snapshot.exists()) {
                    // User already like
                    likeImage.setImageDrawable(ContextCompat.getDrawable(context,
                            R.drawable.ic_favorite_black))
                    likeImage.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context,
                            R.color.like_pink), PorterDuff.Mode.SRC_IN)
                    // Taps only run the sign-in check before changing the like. The icon itself is
                    // changed only by this listener, after the write comes back in a later
                    // snapshot.
                    likeImage.setOnClickListener {
                        SocialUtils.signInCheckAsync(context, object : SocialUtils.OnGetBooleanListener {
                            override fun onSuccess(isUser: Boolean) {
                                if (isUser) {
                                    likeDoc.delete()
                                }
                            }
                        })
                    }
                } else {
                    likeImage.setImageDrawable(ContextCompat.getDrawable(context,
                            R.drawable.ic_favorite_border_black))
                    likeImage.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context,
                            R.color.black), PorterDuff.Mode.SRC_IN)
                    likeImage.setOnClickListener {
                        SocialUtils.signInCheckAsync(context, object : SocialUtils.OnGetBooleanListener {
                            override fun onSuccess(isUser: Boolean) {
                                if (isUser) {
                                    // Assumes the view's context is a TrackingActivity; any other
                                    // host would make this cast throw.
                                    likeDoc.set(mapOf("liked" to true))
                                    (context as TrackingActivity).logEventWithString("Social", "LikePost", "item_id", postId)
                                }
                            }
                        })
                    }
                }
            }
        } else {
            likeImage.setImageDrawable(ContextCompat.getDrawable(context,
                    R.drawable.ic_favorite_border_black))
            likeImage.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context,
                    R.color.black), PorterDuff.Mode.SRC_IN)
            // With no signed-in user, tapping only starts the sign-in check, and no like is
            // written.
            likeImage.setOnClickListener {
                SocialUtils.signInCheckAsync(context, object : SocialUtils.OnGetBooleanListener {
                    override fun onSuccess(isUser: Boolean) {
                        // Nothing to do
                    }
                })
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (unregisterData == null && ::postId.isInitialized) {
            setPostID(postId)
        }
    }

    override fun onDetachedFromWindow() {
        unregisterData?.remove()
        unregisterData = null
        unregisterLike?.remove()
        unregisterLike = null
        super.onDetachedFromWindow()
    }

    private fun hideView() {
        visibility = View.GONE
        // Setting the size to zero as well as GONE collapses the row in its parent. This assumes
        // layoutParams were set by the parent beforehand, or these calls fail.
        layoutParams.height = 0
        layoutParams.width = 0
    }

    private fun showView() {
        // Undoes hideView by restoring the full-width, wrap-content size.
        visibility = View.VISIBLE
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
    }
}
