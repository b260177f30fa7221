/*
 * Shows a single-choice list of three sort orders for shop items, each pairing a localized label
 * with a ShopAPI.OrderBy value. The starting selection is parsed from the "SHOP_PARAMS" argument
 * and defaults to added-time descending. updateParams can replace it later. Tapping a row stores
 * its value, tells the listener and redraws, so only the row whose value matches shows a checked
 * box.
 */
package com.lormerel.closet.shopv2.refine

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import com.lormerel.closet.R
import com.lormerel.closet.data.ShopAPI

class ShopRefineSortByFragment : Fragment() {

  interface SelectSortByListener {
    fun onSelectSortBy(value: String)
  }

  private var mListener: SelectSortByListener? = null
  /**
   * Holds the OrderBy value, not the label; each row compares its value against this to decide its
   * checkbox state.
   */
  private var mSelected: String = ShopAPI.OrderBy.AddedTimeDesc

  private var mListView: ListView? = null

  fun setListener(listener: SelectSortByListener) { mListener = listener }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val v = inflater.inflate(R.layout.fragment_shop_refine, container, false)

    val listView = v.findViewById<ListView>(R.id.shop_items_refine_list)
    mListView = listView
    listView.choiceMode = ListView.CHOICE_MODE_SINGLE

    // Runs only when arguments are present; a null orderBy in the parsed params leaves the default
    // in place.
    arguments?.let { args ->
      ShopAPI.ShopParams.fromString(args.getString("SHOP_PARAMS")).let { params ->
        params.orderBy?.let { mSelected = it }
      }
    }

    val sortByLabels = Pair(getString(R.string.shop_items_refine_sort_by_recent),
      ShopAPI.OrderBy.AddedTimeDesc)
    val sortPHTLabels = Pair(getString(R.string.shop_items_refine_sort_by_priceHTL),
      ShopAPI.OrderBy.PriceDesc)
    val sortPLTHLabels = Pair(getString(R.string.shop_items_refine_sort_by_priceLTH),
      ShopAPI.OrderBy.PriceAsc)
    listView.adapter = RefineSortByArrayAdapter(arrayListOf(sortByLabels, sortPHTLabels, sortPLTHLabels))

    return v
  }

  /**
   * Must run after onCreateView, because mListView is dereferenced with !! and is only assigned
   * there.
   */
  fun updateParams(params: ShopAPI.ShopParams) {
    mSelected = params.orderBy
    (mListView!!.adapter as RefineSortByArrayAdapter).notifyDataSetChanged()
  }

  /**
   * Hands the superclass an empty list and overrides getCount and getItem, so every row is read
   * from optionList.
   */
  inner class RefineSortByArrayAdapter(private val optionList: ArrayList<Pair<String, String>>)
        : ArrayAdapter<Pair<String, String>>(context, 0, arrayListOf()) {

    override fun getCount(): Int {
      return optionList.size
    }

    override fun getItem(position: Int): Pair<String, String> {
      return optionList[position]
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
      // A recycled row may be passed in, so label, count visibility and checkbox are all set again
      // on every bind.
      val v: View = view ?: View.inflate(context, R.layout.shop_items_refine_option, null)

      val checkBox = v.findViewById<CheckBox>(R.id.option_check_box)
      val optionLabelView = v.findViewById<TextView>(R.id.option_label)
      val optionCountView = v.findViewById<TextView>(R.id.option_count)

      val option = getItem(position)
      optionLabelView.text = option.first
      optionCountView.visibility = View.GONE
      checkBox.isChecked = mSelected == option.second

      // Set again on each bind so the click handler refers to this position's option, not to one
      // left from a recycled row.
      v.setOnClickListener {
        mSelected = option.second
        mListener?.onSelectSortBy(option.second)
        notifyDataSetChanged()
      }
      return v
    }

  }
}
