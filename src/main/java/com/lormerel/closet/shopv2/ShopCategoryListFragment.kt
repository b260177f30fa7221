/*
 * Shows the shop categories from ShopAPI.CATEGORY_MAP as a two-level expandable list inside a
 * fragment. onCreateView inflates the layout and attaches the inner adapter, which reads
 * CATEGORY_MAP directly on every call instead of keeping its own copy. Each group gets one extra
 * leading row, labelled with the all_in string followed by the group name, ahead of the group's
 * own children. Tapping a row passes its option text to ShopV2Helper: the leading row goes to the
 * first-category handler and every other row goes to the second-category handler.
 */
package com.lormerel.closet.shopv2

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView

import com.lormerel.closet.R
import com.lormerel.closet.data.ShopAPI

class ShopCategoryListFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers this fragment to take part in the host activity's options menu.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.activity_stat_category, container, false)
        val elv = v.findViewById<ExpandableListView>(R.id.stat_category_list_view)
        // context!! throws if the fragment is not attached. The adapter keeps this Context only to
        // get a LayoutInflater for its rows.
        elv.setAdapter(MyExpandableListAdapter(context!!))
        return v
    }


    /**
     * The class is inner so that row views can call the fragment's getString and activity.
     */
    inner class MyExpandableListAdapter (private val context: Context) : BaseExpandableListAdapter() {
        // Child 0 stands for the whole group, the rest map to the group's children
        override fun getChild(groupPosition: Int, childPosition: Int): String {
            return if (childPosition == 0) {
                ShopAPI.CATEGORY_MAP[groupPosition].name
            } else {
                // The child position is shifted by one to skip the leading row. For example, child
                // position 1 reads children[0] and child position 3 reads children[2].
                ShopAPI.CATEGORY_MAP[groupPosition].children[childPosition - 1]
            }
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            // Ids are plain positions, so they repeat across groups; hasStableIds returns false to
            // match.
            return childPosition.toLong()
        }

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, currentView: View?, parent: ViewGroup): View {
            var convertView = currentView
            // A recycled row is reused, and its label and click listener are overwritten below.
            if (convertView == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = inflater.inflate(R.layout.expandable_list_text, null)
            }
            val textView = convertView!!.findViewById<TextView>(R.id.expand_child_list_label)
            val option = getChild(groupPosition, childPosition)

            // The leading row shows the all_in text followed by the group name; other rows show
            // the child name unchanged.
            val label = (if (childPosition == 0) {
                getString(R.string.all_in)
            } else {
                ""
            }) + option

            textView.text = label
            // Setting the listener on every bind replaces the one from the row's earlier use, so a
            // recycled row never fires with an old option. activity!! throws if the tap arrives
            // after the fragment has detached.
            convertView.setOnClickListener {
                if (childPosition == 0){
                    ShopV2Helper.onSelectFirstCategoryOption(activity!!, option)
                } else {
                    ShopV2Helper.onSelectSecondCategoryOption(activity!!, option)
                }
            }
            return convertView
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            // The +1 counts the leading row. A group with 3 children shows 4 rows, and a group
            // with no children still shows 1.
            return ShopAPI.CATEGORY_MAP[groupPosition].children.size + 1
        }

        override fun getGroup(groupPosition: Int): String {
            return ShopAPI.CATEGORY_MAP[groupPosition].name
        }

        override fun getGroupCount(): Int {
            return ShopAPI.CATEGORY_MAP.size
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, currentView: View?, parent: ViewGroup): View {
            var convertView = currentView
            if (convertView == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = inflater.inflate(R.layout.expandable_list_text, null)
            }
            // Group rows reuse the child row layout and the same label id.
            val textView = convertView!!.findViewById<TextView>(R.id.expand_child_list_label)
            val option = getGroup(groupPosition)
            textView.text = option
            return convertView
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }
    }

    companion object {
        val TAG = ShopCategoryListFragment::class.java.simpleName
    }
}
