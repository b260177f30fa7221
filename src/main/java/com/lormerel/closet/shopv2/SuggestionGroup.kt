/*
 * Groups that suggestion rows belong to; the adapter sets their display order.
 */
package com.lormerel.closet.shopv2

enum class SuggestionGroup {
    BRAND,
    STORE,
    RECENT_SEARCH
}
