/*
 * The main screen's favourites tab: a toolbar over the favourites grid (FavoriteFragment, added
 * as a child fragment), with reselection of the tab scrolling the grid back to the top.
 */
package com.lormerel.closet.shopv2

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lormerel.closet.R
import com.lormerel.closet.shopv2.favorite.FavoriteFragment

class FavoriteTabFragment : Fragment() {

    private var mFavoriteFragment: FavoriteFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_favorite_tab, container, false)
        view.findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.shop_favorite_tab_title)

        // The child manager keeps the grid while this fragment lives, so it is added only once.
        mFavoriteFragment = childFragmentManager.findFragmentById(R.id.favorite_tab_container) as FavoriteFragment?
        if (mFavoriteFragment == null) {
            mFavoriteFragment = FavoriteFragment()
            childFragmentManager.beginTransaction().add(R.id.favorite_tab_container, mFavoriteFragment!!).commit()
        }
        return view
    }

    fun scrollToTop() {
        mFavoriteFragment?.scrollToTop()
    }
}
