/*
 * One drop-down row: a group's title when isHeader is true, otherwise one suggestion under that
 * group.
 */
package com.lormerel.closet.shopv2

class SuggestionItem(val text: String, val isHeader: Boolean, val group: SuggestionGroup)
