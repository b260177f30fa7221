/*
 * Builds the header shown above a user's posts. It inflates activity_user_page_header into itself
 * and shows the passed name at once. It then fetches the profile through SocialUtils to fill in
 * the handle, the photo and the post, follower and following counts. Tapping the follower or
 * following count opens UserListActivity for this uid, with "followers" or "following" as NAME.
 * This class only finds the follow button; a caller must call updateFollowButton after
 * construction to have SocialUtils set it up.
 */
package com.lormerel.closet.social

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.lormerel.closet.R
import de.hdodenhof.circleimageview.CircleImageView

/**
 * uid and userName come after the defaulted parameters, so callers pass them by name. uid must be
 * non-null, because init dereferences it.
 */
class UserPageHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, var uid: String?, var userName: String?)
    : LinearLayout(context, attrs, defStyleAttr) {

    private var followButton: Button? = null

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating with this view as the root attaches the layout directly, so findViewById on
        // the result searches inside this view.
        val view = inflater.inflate(R.layout.activity_user_page_header, this)
        val userNameView = view.findViewById<TextView>(R.id.account_display_name)
        val userIdView = view.findViewById<TextView>(R.id.account_user_id)
        val userPhotoView = view.findViewById<CircleImageView>(R.id.profile_pic)
        followButton = view.findViewById(R.id.follow_or_unfollow_button)
        userNameView.text = userName ?: ""
        val userPostCountView = view.findViewById<TextView>(R.id.user_post_count)
        val userFollowerCountView = view.findViewById<TextView>(R.id.user_follower_count)
        val userFollowingCountView = view.findViewById<TextView>(R.id.user_following_count)
        val userPostLayout = view.findViewById<LinearLayout>(R.id.user_post_count_layout)
        val userFollowerLayout = view.findViewById<LinearLayout>(R.id.user_follower_count_layout)
        val userFollowingLayout = view.findViewById<LinearLayout>(R.id.user_following_count_layout)
        SocialUtils.getUserProfileAsync(uid!!, object: SocialUtils.OnGetDataListener {
            // On failure, the handle, photo and counts stay as the layout defines them.
            override fun onFailed(error: Any?) { }
            override fun onSuccess(data: Map<String, Any>?) {
                if (data == null) return
                val pid = data["PID"] as String?
                userIdView.text = if (pid != null) "@$pid" else ""
                val byteArray = data["profilePic"] as String?
                if (byteArray != null) {
                    val bitmap = SocialUtils.decodeBase64Image(byteArray)
                    if (bitmap != null) userPhotoView.setImageBitmap(bitmap)
                    else userPhotoView.setImageResource(R.mipmap.default_user_photo)
                } else userPhotoView.setImageResource(R.mipmap.default_user_photo)

                // Counts arrive as Long, and a missing count shows "0"; for example, a profile
                // without followerCount shows "0" followers.
                val postCount = data["postCount"] as Long?
                val followerCount = data["followerCount"] as Long?
                val followingCount = data["followingCount"] as Long?
                userPostCountView.text = (postCount ?: 0L).toString()
                userFollowerCountView.text = (followerCount ?: 0L).toString()
                userFollowingCountView.text = (followingCount ?: 0L).toString()
                // The post count area gets an empty listener, so it is clickable but does nothing.
                userPostLayout.setOnClickListener { }
                userFollowerLayout.setOnClickListener {
                    val intent = Intent(context, UserListActivity::class.java)
                    intent.putExtra("USER_ID", this@UserPageHeaderView.uid)
                    intent.putExtra("NAME", "followers")
                    context.startActivity(intent)
                }
                userFollowingLayout.setOnClickListener {
                    val intent = Intent(context, UserListActivity::class.java)
                    intent.putExtra("USER_ID", this@UserPageHeaderView.uid)
                    intent.putExtra("NAME", "following")
                    context.startActivity(intent)
                }
            }
        })
    }

    /**
     * Depends on init having found the button and on uid being non-null.
     */
    fun updateFollowButton() = SocialUtils.updateFollowButton(context, followButton!!, uid!!, userName)

}
