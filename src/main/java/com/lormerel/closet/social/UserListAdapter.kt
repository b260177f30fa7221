/*
 * Shows a RecyclerView list of users from their ids alone. Each row is inflated from
 * list_user_item_view, and at bind time the adapter fetches that user's profile through
 * SocialUtils, filling in the name, handle and photo when the reply arrives. Callers replace the
 * whole id list through setData, which rebinds every row. Tapping a row opens UserPageActivity for
 * that user, and the row's follow button is passed to SocialUtils.updateFollowButton.
 */
package com.lormerel.closet.social

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.lormerel.closet.R
import de.hdodenhof.circleimageview.CircleImageView

class UserListAdapter(val context: Context, private var userList: List<String>)
    : RecyclerView.Adapter<UserListAdapter.ViewHolder>() {

    /**
     * Replaces the id list and redraws every row with no diffing, so each visible row fetches its
     * profile again.
     */
    fun setData(data: List<String>) {
        userList = data
        this.notifyDataSetChanged()
    }

    inner class ViewHolder(v: View): RecyclerView.ViewHolder(v) {
        val userNameView: TextView = v.findViewById(R.id.user_item_display_name)
        val userIdView: TextView = v.findViewById(R.id.user_item_id)
        val userPhotoView: CircleImageView = v.findViewById(R.id.user_item_profile_photo)
        val followButton: Button = v.findViewById(R.id.follow_or_unfollow_button)
        var boundUid: String? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(LayoutInflater
            .from(parent.context)
            .inflate(R.layout.list_user_item_view, parent, false))

    override fun getItemCount() = userList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The id is the only data the list holds; everything else the row shows comes from the
        // profile fetch below.
        val uid = userList[position]
        holder.boundUid = uid
        SocialUtils.getUserProfileAsync(uid, object: SocialUtils.OnGetDataListener {
            // Failures are ignored, so the row keeps whatever it showed when inflated or last
            // bound.
            override fun onFailed(error: Any?) { }
            override fun onSuccess(data: Map<String, Any>?) {
                if (data == null || holder.boundUid != uid) return
                val pid = data["PID"] as String?
                val name = data["name"] as String?
                holder.userIdView.text = if (pid != null) "@$pid" else ""
                holder.userNameView.text = name ?: ""
                val byteArray = data["profilePic"] as String?
                if (byteArray != null) {
                    val bitmap = SocialUtils.decodeBase64Image(byteArray)
                    if (bitmap != null) holder.userPhotoView.setImageBitmap(bitmap)
                    else holder.userPhotoView.setImageResource(R.mipmap.default_user_photo)
                } else holder.userPhotoView.setImageResource(R.mipmap.default_user_photo)
                // The listener is set inside the callback so the fetched name can go out as NAME
                // along with USER_ID, the two extras UserPageActivity reads.
                holder.itemView.setOnClickListener {
                    val intent = Intent(context, UserPageActivity::class.java)
                    intent.putExtra("USER_ID", uid)
                    intent.putExtra("NAME", name)
                    context.startActivity(intent)
                }
                SocialUtils.updateFollowButton(context, holder.followButton, uid, name)
            }
        })
    }
}
