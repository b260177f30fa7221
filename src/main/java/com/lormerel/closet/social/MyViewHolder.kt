/*
 * The row holder of PostAdapter: it keeps the row's view (a header, a SinglePostView or a
 * SinglePostSmallView) so that binding can reach it.
 */
package com.lormerel.closet.social

import android.support.v7.widget.RecyclerView
import android.view.View

class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view)
