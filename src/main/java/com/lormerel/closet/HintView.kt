/*
 * A compound view that inflates a hint layout into itself and keeps references to its text label
 * and button. Callers then set their text and attach a click handler, and the view stacks its
 * children vertically.
 */
package com.lormerel.closet

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import kotlin.jvm.JvmOverloads

class HintView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
): LinearLayout(context, attrs, defStyleAttr) {
    private var hintText: TextView
    private var hintButton: Button

    init {
        // Load custom layout
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating with this view as the root attaches the layout's views as children, which the
        // findViewById lookups below depend on.
        inflater.inflate(R.layout.hint_button_view, this)
        // Map connections
        hintText = findViewById<TextView>(R.id.hint_text)
        hintButton = findViewById<Button>(R.id.hint_button)
        // Set vertical orientation
        orientation = LinearLayout.VERTICAL
    }

    fun setText(hintStr: String, buttonStr: String) {
        hintText.text = hintStr
        hintButton.text = buttonStr
    }

    /**
     * Only the button receives the listener; the hint text stays non-interactive.
     */
    fun setButtonClickListener(listner: View.OnClickListener) {
        hintButton.setOnClickListener(listner)
    }
}
