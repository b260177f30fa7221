/*
 * Builds one post from a loosely typed map, reading the nested image url and size, text, a
 * relative time string, like count and link fields, and wrapping each tag entry in a PostTag.
 */
package com.lormerel.closet.social

import android.text.format.DateUtils

import java.util.Date

class PostData (data: Map<String, Any?> ){
    val imageUrl: String = (data["image"] as Map<String, Any>)["url"] as String
    val imageWidth: Number = ((data["image"] as Map<String, Any>)["size"] as Map<String, Number>)["w"] as Number
    val imageHeight: Number = ((data["image"] as Map<String, Any>)["size"] as Map<String, Number>)["h"] as Number
    val postText: CharSequence? = data["text"] as CharSequence?
    val timeText = DateUtils.getRelativeTimeSpanString((data["ts"] as Date).time, Date().time, 0)
    val likeCount: Long? = data["likeCount"] as Long?
    var tagList: ArrayList<PostTag> = ArrayList()
    var dlink: String? = data["dlink"] as String?
    var mention: Map<String, String>? = data["mention"] as Map<String, String>?

    init {

        // A missing or non-list tags entry makes the cast throw, so construction fails.
        for (tag in data["tags"] as ArrayList<Map<String, Any>>) {
            tagList.add(PostTag(tag))
        }
    }
}
