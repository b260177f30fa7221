/*
 * Hosts ShopV2Fragment in the content area under an action bar that shows an up arrow and the
 * add_from_shop title, and closes the screen when up is pressed.
 */
package com.lormerel.closet.shopv2

import android.os.Bundle
import android.view.MenuItem
import com.lormerel.closet.R
import com.lormerel.closet.TrackingActivity

class ShopV2Activity : TrackingActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setTitle(getString(R.string.add_from_shop))
        }
        // The fragment is added only on first creation, because on recreation the fragment manager
        // restores the existing fragment.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, ShopV2Fragment())
                .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        // Returns true for every item, so no selection reaches the superclass handler.
        return true
    }

}
