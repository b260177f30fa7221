/*
 * Declares two callbacks, one for an item gaining focus and one for losing it.
 */
package com.lormerel.closet.lookbookfragment

interface OnCollageLookFocusChangeListener {
    fun onItemGetFocus()
    fun onItemLostFocus()
}
