/*
 * Shows an expandable list of shop categories and their subcategories with item counts, and
 * reports each selection change as updated shop parameters. onCreateView asks ShopAPI for counts
 * grouped by second category over all categories, then nests the returned options under the
 * entries of ShopAPI.CATEGORY_MAP. The inner adapter holds the current params; every row click
 * edits its firstCategory_in and secondCategory_in lists, passes params to the listener and
 * rebinds the list. Row 0 of the groups and row 0 of each group's children are synthetic "all"
 * rows. As a result, adapter positions are shifted by one against optionMap and children lists.
 */
package com.lormerel.closet.shopv2.refine

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.CheckBox
import android.widget.ExpandableListView
import android.widget.ProgressBar
import android.widget.TextView
import com.lormerel.closet.R
import com.lormerel.closet.data.ShopAPI

class ShopRefineCategoryFragment : Fragment() {

    interface SelectCategoryListener {
        fun onSelectCategory(params: ShopAPI.ShopParams)
    }

    /**
     * Stays null until the group-list fetch succeeds, so both the list and updateParams depend on
     * that callback having run.
     */
    private var mAdapter = null as RefineCategoryChoiceAdapter?
    private var mListener: SelectCategoryListener? = null

    fun setListener(listener: SelectCategoryListener) {
        mListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_shop_refine_category, container, false)
        val expandableListView = view.findViewById(R.id.shop_items_refine_expandable_list) as ExpandableListView
        val progressBar = view.findViewById(R.id.shop_items_refine_progress_bar) as ProgressBar

        // The arguments are expected to carry the serialized params under "SHOP_PARAMS"; without
        // arguments an empty ShopParams is used.
        val baseParams = if (arguments != null) {
            ShopAPI.ShopParams.fromString(this.arguments!!.getString("SHOP_PARAMS"))
        } else {
            ShopAPI.ShopParams()
        }

        // The fetch works on a copy whose category filters are cleared, so the counts cover every
        // category and not only the ones already selected.
        val params = baseParams.deepCopy()

        params.groupby = ShopAPI.GroupBy.SecondCategory
        params.where.firstCategory_in = null
        params.where.secondCategory_in = null

        progressBar.visibility = View.VISIBLE
        ShopAPI.fetchGroupList(params, object : ShopAPI.FetchOptionListListener {
            override fun onSuccess(options: List<Pair<String, Int>>) {
                progressBar.visibility = View.GONE

                val optionMap = mapCategoryOptionMap(options)
                // A fresh copy of baseParams is used here, so the grouping and cleared filters set
                // for the fetch do not reach the adapter.
                val params = baseParams.deepCopy()

                // Both lists must be non-null because the adapter calls contains, add, remove and
                // clear on them without null checks.
                if (params.where.firstCategory_in == null) {
                    params.where.firstCategory_in = ArrayList()
                }
                if (params.where.secondCategory_in == null) {
                    params.where.secondCategory_in = ArrayList()
                }

                mAdapter = RefineCategoryChoiceAdapter(optionMap, params, expandableListView)
                expandableListView.setAdapter(mAdapter)

                // Groups already selected are opened on first display; group i+1 is used because
                // adapter group 0 is the "all categories" row, e.g. optionMap[0] is group 1.
                for(i in 0 until optionMap.size) {
                    if (params.where.firstCategory_in.contains(optionMap[i].option)) {
                        expandableListView.expandGroup(i+1)
                    }
                }
            }
            override fun onFailure(t: Throwable?) {
                progressBar.visibility = View.GONE
            }
        })

        return view
    }

    /**
     * Binds optionMap to the list with one extra leading group and one extra leading child per
     * group. params is the live selection that the click handlers edit and pass to the listener.
     */
    inner class RefineCategoryChoiceAdapter(
        private var optionMap: ArrayList<CategoryOption>,
        var params: ShopAPI.ShopParams,
        val listView: ExpandableListView
    ) : BaseExpandableListAdapter() {

        /**
         * Ids are plain positions and hasStableIds is false, so the list cannot track rows across
         * data changes by id.
         */
        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }
        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }
        override fun hasStableIds(): Boolean {
            return false
        }
        // Group 0 is the "all categories" entry; real categories start at 1
        override fun getGroup(groupPosition: Int): CategoryOption? {
            if (groupPosition == 0) return null
            return optionMap[groupPosition-1]
        }
        // Child 0 is the "all in <category>" entry; real children start at 1
        override fun getChild(groupPosition: Int, childPosition: Int): CategoryOption? {
            if (childPosition == 0) return null
            return optionMap[groupPosition-1].children[childPosition-1]
        }
        /**
         * A category with 3 subcategories reports 4 children: the "all in" row plus the three. The
         * "all categories" group has none, so it never expands into rows.
         */
        override fun getChildrenCount(groupPosition: Int): Int {
            return if (groupPosition == 0) 0 else 1 + optionMap[groupPosition-1].children.size
        }
        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                val inflater = this@ShopRefineCategoryFragment.context!!
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

                view = inflater.inflate(R.layout.shop_items_refine_option_sublevel, null)
            }
            // Converts the nullable local into a non-null view for the code below; inflate is not
            // expected to return null here.
            if (view == null) throw NullPointerException()

            val checkbox = view.findViewById(R.id.option_check_box) as CheckBox
            val label    = view.findViewById(R.id.option_label) as TextView
            val count    = view.findViewById(R.id.option_count) as TextView

            // The "all in" row is checked only when the category is selected and no subcategory
            // is, so picking any subcategory unchecks it.
            if (childPosition == 0) {
                val option = this.getGroup(groupPosition)!!
                label.text= getString(R.string.all_in) + option.name
                count.text= option.count.toString()
                checkbox.isChecked = params.where.firstCategory_in.contains(option.option) &&
                    params.where.secondCategory_in.isEmpty()
                view.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Checking selects the whole category by adding it once and dropping every
                        // subcategory choice. Unchecking only removes the category and keeps any
                        // subcategories.
                        if (checkbox.isChecked) {
                            params.where.firstCategory_in.remove(option.option)
                        } else {
                            if (!params.where.firstCategory_in.contains(option.option)) {
                                params.where.firstCategory_in.add(option.option)
                            }
                            params.where.secondCategory_in.clear()
                        }
                        mListener?.onSelectCategory(params)
                        // The click reads checkbox.isChecked as it was bound and then rebinds the
                        // list, so the new checked state comes from params, not from the tap
                        // itself.
                        notifyDataSetChanged()
                    }
                })
            } else {
                val option = this.getChild(groupPosition, childPosition)!!
                label.text = option.name
                count.text = option.count.toString()
                checkbox.isChecked = params.where.secondCategory_in.contains(option.option)
                view.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(v: View?) {
                        // A subcategory row toggles only its own entry in secondCategory_in and
                        // leaves firstCategory_in unchanged.
                        if (checkbox.isChecked) {
                            params.where.secondCategory_in.remove(option.option)
                        } else {
                            params.where.secondCategory_in.add(option.option)
                        }
                        mListener?.onSelectCategory(params)
                        notifyDataSetChanged()
                    }
                })
            }
            return view
        }
        override fun getGroupCount(): Int {
            return 1 + optionMap.size
        }
        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                val inflater = this@ShopRefineCategoryFragment.context!!
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

                view = inflater.inflate(R.layout.shop_items_refine_option, null)
            }
            if (view == null) throw NullPointerException()

            val checkbox = view.findViewById(R.id.option_check_box) as CheckBox
            val label    = view.findViewById(R.id.option_label) as TextView
            val count    = view.findViewById(R.id.option_count) as TextView

            if (groupPosition == 0) {
                label.text= getString(R.string.all_categories)
                count.visibility = View.GONE
                // "All categories" counts as checked when both lists are empty, and it shows no
                // count.
                checkbox.isChecked = params.where.firstCategory_in.isEmpty() &&
                    params.where.secondCategory_in.isEmpty()
                view.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Tapping it while checked does nothing, so it can only be switched on.
                        // Switching it on clears every category and subcategory filter.
                        if (!checkbox.isChecked) {
                            params.where.firstCategory_in.clear()
                            params.where.secondCategory_in.clear()
                            mListener?.onSelectCategory(params)
                            notifyDataSetChanged()
                        }
                    }
                })
            } else {
                val option = this.getGroup(groupPosition)!!
                label.text= option.name
                count.text= option.count.toString()
                checkbox.isChecked = params.where.firstCategory_in.contains(option.option)
                view.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Unchecking a category removes it and closes its group but leaves
                        // secondCategory_in as it is.
                        if (checkbox.isChecked) {
                            params.where.firstCategory_in.remove(option.option)
                            listView.collapseGroup(groupPosition)
                        } else {
                            // Checking a category replaces the whole selection with that single
                            // category. All groups are then collapsed so that only the tapped one
                            // is open.
                            params.where.firstCategory_in.clear()
                            params.where.secondCategory_in.clear()
                            params.where.firstCategory_in.add(option.option)
                            for (i in 0 until this@RefineCategoryChoiceAdapter.groupCount) {
                                listView.collapseGroup(i)
                            }
                            listView.expandGroup(groupPosition)
                        }
                        mListener?.onSelectCategory(params)
                        notifyDataSetChanged()
                    }
                })
            }
            return view
        }
        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }

        /**
         * Rebinding comes from the copy, so later edits in the click handlers are made on the
         * adapter's own params object.
         */
        fun updateParams(newParams: ShopAPI.ShopParams) {
            params = newParams.deepCopy()
            this.notifyDataSetChanged()
        }
    }

    /**
     * Builds one entry per CATEGORY_MAP item in map order. Each entry's children are the fetched
     * options listed in that item's children, sorted by count from high to low. Options listed
     * under no item are left out, and an option listed under two items appears in both.
     */
    private fun mapCategoryOptionMap(options: List<Pair<String, Int>>): ArrayList<CategoryOption> {
        val optionMap = ArrayList(
                ShopAPI.CATEGORY_MAP.mapNotNull {
                    val categoryObj = it
                    val categoryId = it.name
                    val children = ArrayList(
                        options.filter {
                            categoryObj.children.indexOf(it.first) >= 0
                        }.map {
                            CategoryOption(
                                    option = it.first,
                                    name = it.first,
                                    count = it.second,
                                    children = ArrayList()
                            )
                        }.sortedByDescending { it.count }
                    )
                    // The category count is the sum of its children, e.g. options ("a",3) and
                    // ("b",5) under one category give children b(5), a(3) and a count of 8.
                    val countSum = children.map {
                        it.count
                    }.sum()

                    // Categories whose matched options add up to 0, including those with no
                    // matches, are dropped, so they get no group row.
                    if (countSum > 0) {
                        CategoryOption(
                                option = categoryId,
                                name = categoryId,
                                count = countSum,
                                children = children
                        )
                    } else {
                        null
                    }
                }
        )
        return optionMap
    }

    /**
     * Used for both levels: groups fill children, while subcategory entries keep an empty list.
     * option and name hold the same string when built here.
     */
    class CategoryOption(
        var option: String,
        var name: String,
        var count: Int,
        var children: ArrayList<CategoryOption>
    )

    /**
     * Missing category lists are replaced with empty ones, because the adapter's bind and click
     * code needs both lists.
     */
    fun updateParams(params: ShopAPI.ShopParams) {
        val basicParams = params.deepCopy()
        if (basicParams.where.firstCategory_in == null) {
            basicParams.where.firstCategory_in = ArrayList()
        }
        if (basicParams.where.secondCategory_in == null) {
            basicParams.where.secondCategory_in = ArrayList()
        }

        /**
         * Must only be called after the fetch has succeeded and created the adapter; before that,
         * the !! throws.
         */
        this.mAdapter!!.updateParams(basicParams)
    }
}
