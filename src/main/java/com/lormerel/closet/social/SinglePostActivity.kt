/*
 * Shows one post on its own screen, opened from a compact post card with the post id (the path
 * "<uid>/post/<docId>") under "POST_ID". The post is drawn by a SinglePostView.
 */
package com.lormerel.closet.social

import android.os.Bundle
import android.view.MenuItem
import com.lormerel.closet.R
import com.lormerel.closet.TrackingActivity

class SinglePostActivity : TrackingActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setContentView(R.layout.activity_single_post)
        findViewById<SinglePostView>(R.id.single_post_view).setPostID(intent.getStringExtra("POST_ID"))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
