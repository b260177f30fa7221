/*
 * Receives the Share item of the product's custom tab menu (SingleShopItemActivity) and offers the
 * product link, from the PRODUCT_URL extra, to the apps that share plain text.
 */
package com.lormerel.closet.shopv2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lormerel.closet.R

class ShareBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra("PRODUCT_URL"))
        // A receiver has no task of its own, so the chooser starts in a new one.
        val chooser = Intent.createChooser(shareIntent, context.getString(R.string.action_share))
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}
