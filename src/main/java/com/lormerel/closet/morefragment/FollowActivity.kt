/*
 * Opened from the "Follow us" row of the More tab. It lists where to follow the app: its website
 * (R.string.website_address), opened in a browser, and its e-mail address
 * (R.string.feedback_email_address), opened in a mail app.
 */
package com.lormerel.closet.morefragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import com.lormerel.closet.R
import com.lormerel.closet.TrackingActivity

class FollowActivity : TrackingActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setContentView(R.layout.activity_follow)
        title = getString(R.string.title_follow_us)

        val website = findViewById<TextView>(R.id.follow_website)
        website.text = getString(R.string.website_address)
        website.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website_address))))
        }
        val email = findViewById<TextView>(R.id.follow_email)
        email.text = getString(R.string.feedback_email_address)
        email.setOnClickListener {
            startActivity(Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.feedback_email_address), null)))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
