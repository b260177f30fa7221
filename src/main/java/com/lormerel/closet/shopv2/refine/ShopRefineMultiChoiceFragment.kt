/*
 * Shows a searchable multi-select list of filter values for one refine group (brand, store, color
 * or size) and reports every change of selection to a listener. onCreateView reads the shop params
 * and the group from the arguments, copies the params, clears that group's own filter and sets
 * groupby, so the fetch returns each value of the group with its count. The fetched pairs become
 * OptionObject rows, sorted per group, and go to the inner adapter along with the values already
 * selected in the original params. Search filtering and updateParams act through mAdapter, so both
 * do nothing until the fetch has succeeded.
 */
package com.lormerel.closet.shopv2.refine

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SearchView
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import com.lormerel.closet.R
import com.lormerel.closet.data.ShopAPI
import com.lormerel.closet.shopv2.ShopV2Helper

class ShopRefineMultiChoiceFragment : Fragment(), SearchView.OnQueryTextListener {

    /**
     * Set through setListener; while it is null, selection changes stay inside the adapter only.
     */
    private var mListener : SelectMultiChoiceListener? = null
    /**
     * Replaced from the arguments in onCreateView; the option mapping, preselection, the "all"
     * label and the adapter all branch on it.
     */
    private var mGroup = ShopRefineActivity.RefineGroup.Brand
    /**
     * Stays null until the group list has been fetched successfully.
     */
    private var mAdapter: RefineMultiChoiceArrayAdapter? = null

    fun setListener(listener : SelectMultiChoiceListener) {
        this.mListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_shop_refine, container, false)

        val mListView = view.findViewById<ListView>(R.id.shop_items_refine_list)
        mListView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        val progressBar = view.findViewById<ProgressBar>(R.id.shop_items_refine_progress_bar)
        val searchView = view.findViewById<SearchView>(R.id.shop_items_refine_list_search_view)
        // Keeps the search field expanded but without initial focus when the view appears.
        searchView.isFocusable = false
        searchView.setIconifiedByDefault(false)
        searchView.isIconified = false
        searchView.clearFocus()
        searchView.setOnQueryTextListener(this)

        var mParams : ShopAPI.ShopParams = ShopAPI.ShopParams()
        if (arguments != null) {
            // SHOP_GROUP must be the exact name of a RefineGroup constant, because valueOf throws
            // on anything else.
            mParams = ShopAPI.ShopParams.fromString(arguments!!.getString("SHOP_PARAMS"))
            mGroup = ShopRefineActivity.RefineGroup.valueOf(arguments!!.getString("SHOP_GROUP"))
        }

        // Only brand and store lists get a search field; other groups keep the layout's own
        // visibility.
        if (mGroup == ShopRefineActivity.RefineGroup.Brand || mGroup == ShopRefineActivity.RefineGroup.Store) {
            searchView.visibility = View.VISIBLE
        }

        // Works on a deep copy, so clearing the filter below leaves mParams intact for
        // getPreSelected.
        val params = mParams.deepCopy()
        // Clearing the group's own filter lets the list show every value that matches the other
        // filters. For example, with brands A and B picked, the fetch still returns all brands and
        // not just A and B.
        if (mGroup == ShopRefineActivity.RefineGroup.Brand) {
            params.groupby = ShopAPI.GroupBy.Brand
            params.where.brand_in_ci = null
        } else if (mGroup == ShopRefineActivity.RefineGroup.Store) {
            params.groupby = ShopAPI.GroupBy.Store
            params.where.store_in = null
        } else if (mGroup == ShopRefineActivity.RefineGroup.Color) {
            params.groupby = ShopAPI.GroupBy.Color
            params.where.colors_in = null
        } else if (mGroup == ShopRefineActivity.RefineGroup.Size) {
            params.groupby = ShopAPI.GroupBy.Size
            params.where.sizes_in = null
        }

        progressBar.visibility = View.VISIBLE
        ShopAPI.fetchGroupList(params, object : ShopAPI.FetchOptionListListener {
            override fun onSuccess(options: List<Pair<String, Int>>) {
                progressBar.visibility = View.GONE
                // The callback may arrive after the fragment is detached, and the adapter needs a
                // context.
                if (!isAdded || context == null) return

                val optionList = mapOptionList(options)
                // Preselection comes from the unmodified params, so values picked earlier show as
                // checked.
                mAdapter = RefineMultiChoiceArrayAdapter(optionList, getPreSelected(mParams))
                mListView.adapter = mAdapter
            }
            override fun onFailure(t: Throwable?) {
                // On failure the list stays empty and mAdapter stays null.
                progressBar.visibility = View.GONE
            }
        })

        return view
    }

    private fun mapOptionList(options: List<Pair<String,Int>>) : ArrayList<OptionObject> {
        if (mGroup == ShopRefineActivity.RefineGroup.Brand) {
            // Brand pairs are first merged by groupBrandPairs. Display name and filter value are
            // the same, and rows are sorted by name.
            return ArrayList(ShopV2Helper.groupBrandPairs(ArrayList(options)).map { o -> OptionObject().apply {
                name = o.first
                option = o.first
                count = o.second
            } }.sortedBy { o -> o.name })

        } else if (mGroup == ShopRefineActivity.RefineGroup.Store) {
            return ArrayList(options.map { o -> OptionObject().apply {
                name = o.first
                option = o.first
                count = o.second
            } }.sortedBy { o -> o.name })

        } else if (mGroup == ShopRefineActivity.RefineGroup.Color) {
            return ArrayList(options.map { o -> OptionObject().apply {
                // Capitalises only the first letter, as in "red" becoming "Red"; option keeps the
                // raw value for filtering and the color resource lookup.
                name = o.first.substring(0,1).toUpperCase() + o.first.substring(1)
                option = o.first
                count = o.second
            } }.sortedByDescending { o -> o.count })

        } else if (mGroup == ShopRefineActivity.RefineGroup.Size) {
            return ArrayList(options.map { o -> OptionObject().apply {
                name = ShopV2Helper.mapSizeName(context!!, o.first)
                option = o.first
                count = o.second
            } }.sortedWith(Comparator { l, r -> if (ShopV2Helper.ALL_SIZES.indexOf(l.option) < ShopV2Helper.ALL_SIZES.indexOf(r.option)) -1 else +1 }))

        } else {
            return ArrayList()
        }
    }

    /**
     * Returns a new set copied from the where list for the current group, or an empty set when
     * where or that list is null. The adapter later mutates this set.
     */
    private fun getPreSelected(mParams : ShopAPI.ShopParams) : HashSet<String> {
        if (mParams.where == null) {
            return HashSet()

        } else if (mGroup == ShopRefineActivity.RefineGroup.Brand && mParams.where?.brand_in_ci != null) {
            return HashSet(mParams.where?.brand_in_ci!!)

        } else if (mGroup == ShopRefineActivity.RefineGroup.Store && mParams.where?.store_in != null) {
            return HashSet(mParams.where?.store_in!!)

        } else if (mGroup == ShopRefineActivity.RefineGroup.Color && mParams.where?.colors_in != null) {
            return HashSet(mParams.where?.colors_in!!)

        } else if (mGroup == ShopRefineActivity.RefineGroup.Size && mParams.where?.sizes_in != null) {
            return HashSet(mParams.where?.sizes_in!!)

        } else {
            return HashSet()
        }
    }

    /**
     * Supplies the label of row 0.
     */
    private fun getAllOptions() : String {
        if (mGroup == ShopRefineActivity.RefineGroup.Brand) {
            return getString(R.string.shop_items_refine_all_brands)

        } else if (mGroup == ShopRefineActivity.RefineGroup.Store) {
            return getString(R.string.shop_items_refine_all_retailers)

        } else if (mGroup == ShopRefineActivity.RefineGroup.Color) {
            return getString(R.string.shop_items_refine_all_colors)

        } else if (mGroup == ShopRefineActivity.RefineGroup.Size) {
            return getString(R.string.shop_items_refine_all_size)

        } else {
            return ""
        }
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // Filtering already happens on every change, so submit is left to the SearchView's default
        // handling.
        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {
        // Trims the query, so " ni " filters the same as "ni".
        mAdapter?.filterOptions(newText.trim())
        return false
    }

    fun updateParams(params: ShopAPI.ShopParams) {
        // Replaces the checked values without calling the listener.
        mAdapter?.setSelected(getPreSelected(params))
    }

    /**
     * Holds its rows in optionList rather than in ArrayAdapter's own storage, which is passed
     * empty, so getCount and getItem are overridden. mSelected is mutated in place and handed to
     * the listener as the same instance.
     */
    inner class RefineMultiChoiceArrayAdapter(private var optionList : ArrayList<OptionObject>, val mSelected: HashSet<String>) :
            ArrayAdapter<OptionObject>(this@ShopRefineMultiChoiceFragment.context, 0, ArrayList<OptionObject>()) {

        /**
         * Keeps the full list so each filter starts from all options, not from the previous
         * result.
         */
        private val allOptionList = ArrayList<OptionObject>(optionList)

        // position 0 is the "all options" row
        override fun getCount(): Int {
            return optionList.size + 1
        }

        override fun getItem(position: Int): OptionObject {
            // Indexes optionList directly; getView passes position-1 to skip the "all" row.
            return optionList.get(position)
        }

        fun filterOptions(text: String) {
            // Case-insensitive substring match on the display name, so "ni" matches "Nike"; an
            // empty query restores every option.
            optionList = ArrayList(allOptionList.filter { o -> o.name.toLowerCase().contains(text.toLowerCase()) })
            notifyDataSetChanged()
        }

        fun setSelected(selected : HashSet<String>) {
            mSelected.clear()
            mSelected.addAll(selected)
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // All rows share one layout and may be recycled between row 0 and option rows, so each
            // branch sets the count visibility again.
            val row : View = convertView ?: View.inflate(context, R.layout.shop_items_refine_option, null)
            val box : CheckBox = row.findViewById<View>(R.id.option_check_box) as CheckBox
            val label = row.findViewById<View>(R.id.option_label) as TextView
            val count = row.findViewById<View>(R.id.option_count) as TextView

            if (position == 0) {
                label.text = getAllOptions()
                label.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                count.visibility = View.GONE
                // An empty selection means no filter, so the "all" row is checked exactly then.
                box.isChecked = mSelected.isEmpty()
                row.setOnClickListener {
                    mSelected.clear()
                    mListener?.onSelectMultiChoice(mGroup, mSelected)
                    notifyDataSetChanged()
                }

            } else {
                val item = getItem(position-1)
                label.text = item.name
                count.visibility = View.VISIBLE
                count.text = item.count.toString()
                // Checked state compares the raw option value, not the display name.
                box.isChecked = mSelected.contains(item.option)

                if (mGroup == ShopRefineActivity.RefineGroup.Color) {
                    // set background color
                    val background = ContextCompat.getDrawable(context, R.drawable.solid_color_shape)?.mutate() as GradientDrawable?
                    if (background != null) {
                        // Looks up a color resource named after the option; 0 means none was
                        // found, and the swatch keeps the drawable's own color. mutate() keeps the
                        // color change off the shared drawable.
                        val identifier = context.resources.getIdentifier(item.option, "color", context.packageName)
                        if (identifier != 0) {
                            background.setColor(ContextCompat.getColor(context, identifier))
                        }
                    }
                    // show the color swatch next to the label
                    label.setCompoundDrawablesWithIntrinsicBounds(background, null, null, null)
                    // The padding value is in pixels.
                    label.compoundDrawablePadding = 50
                }

                row.setOnClickListener {
                    // Tapping a row toggles its value in the shared set before notifying the
                    // listener and redrawing.
                    if (mSelected.contains(item.option)) {
                        mSelected.remove(item.option)
                    } else {
                        mSelected.add(item.option)
                    }
                    mListener?.onSelectMultiChoice(mGroup, mSelected)
                    notifyDataSetChanged()
                }
            }

            return row
        }
    }

    /**
     * name is shown to the user; option is the raw value used for selection and lookups; count is
     * the fetched number for that value.
     */
    class OptionObject() {
        var name: String = ""
        var option: String = ""
        var count: Int = 0
    }

    /**
     * Called after each tap with the group and the live selection set; an empty set means "all".
     */
    interface SelectMultiChoiceListener {
        fun onSelectMultiChoice(group: ShopRefineActivity.RefineGroup, values : HashSet<String>)
    }
}
