/*
 * Declares four direction values, below, top, left and right, without behaviour.
 */
package com.lormerel.closet.lookbookfragment

internal enum class DIRECTION {
    BELOW,
    TOP,
    LEFT,
    RIGHT
}
