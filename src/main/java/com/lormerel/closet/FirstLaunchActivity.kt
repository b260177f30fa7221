/*
 * Opens MainActivity at once and finishes itself, so this screen never stays on the back stack.
 */
package com.lormerel.closet

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

class FirstLaunchActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
