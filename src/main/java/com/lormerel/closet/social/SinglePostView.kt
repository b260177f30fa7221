/*
 * Turns a post's tags into TagModel objects. It keeps only tags that have both text and an id,
 * skips one fixed id, and keeps the first tag for each id.
 */
package com.lormerel.closet.social

import com.lormerel.closet.lookbookfragment.TagModel

import java.util.ArrayList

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
