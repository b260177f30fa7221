/*
 * Fills a RecyclerView with post IDs, optionally preceded by one header row that a caller-supplied
 * function builds. When there is a header, every post position is shifted by headerCount, and view
 * type 1 marks the header while 0 marks a post. The smallView flag picks one post view class for
 * all rows. setData replaces the list and appendData extends it, and both redraw every row.
 */
package com.lormerel.closet.social

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

class PostAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private lateinit var inflateHeader: (Context, ViewGroup)-> View
    /**
     * Holds 0 or 1. Only the header constructor sets it to 1, and that constructor is also the
     * only place inflateHeader is initialized.
     */
    private var headerCount: Int = 0
    val context: Context
    var postIDs: ArrayList<String>
    private var smallView = false
    constructor(postIDs: ArrayList<String>, context: Context) {
        this.postIDs = postIDs
        this.context = context
    }

    constructor(postIDs: ArrayList<String>, context: Context, callback: (Context, ViewGroup)-> View): this(postIDs, context) {
        inflateHeader = callback
        headerCount = 1
    }

    constructor(postIDs: ArrayList<String>, context: Context, smallView: Boolean): this(postIDs, context) {
        this.smallView = smallView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 1)
            return MyViewHolder(inflateHeader(context, parent))
        else if (smallView)
            return MyViewHolder(SinglePostSmallView(context))
        else
            return  MyViewHolder(SinglePostView(context))
    }

    override fun getItemCount(): Int {
        return postIDs.size + headerCount
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position < headerCount)
            return
        // Skips the header offset. Example: with a header, position 3 reads postIDs[2].
        val postID = postIDs[position - headerCount]
        if (smallView) {
            // This cast holds because onCreateViewHolder builds this same class for every
            // non-header row, based on smallView.
            val view = (holder as MyViewHolder).view as SinglePostSmallView
            view.setPostID(postID)
        } else {
            val view = (holder as MyViewHolder).view as SinglePostView
            view.setPostID(postID)
            view.setAdapter(this)
            view.setShowTag(false)
        }
    }

    override fun getItemViewType(position: Int): Int {
        if (position < headerCount)
            return 1
        else
            return 0
    }

    fun setData(data: ArrayList<String>) {
        postIDs = data
        notifyDataSetChanged()
    }

    fun appendData(data: ArrayList<String>) {
        postIDs.addAll(data)
        notifyDataSetChanged()
    }
}
