/*
 * Holds one tag: its relative position, linked closet item or product, and label.
 */
package com.lormerel.closet.lookbookfragment

class TagModel {
    var closetId: String? = null
    var productId: String? = null
    var deleteMode = false
    var x: Double = 0.toDouble()
    var y: Double = 0.toDouble()
    var name: String = ""
}
