/*
 * Turns a map of suggestion strings per group into one flat drop-down list, where each group with
 * entries gets a header row followed by its entries. setSuggestion rebuilds the items list and
 * then notifies observers, so getCount, getItem and getView all read the rebuilt list. Every row
 * is a plain text view. Header rows are grey and ignore clicks, while a click on an entry goes to
 * ShopV2Helper according to its group.
 */
package com.lormerel.closet.shopv2

import android.app.Activity
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.lormerel.closet.R
import java.util.ArrayList
import java.util.HashMap

class SuggestionListAdapter(private val activity: Activity) : ArrayAdapter<SuggestionItem>(activity, 0, ArrayList<SuggestionItem>()) {
    /**
     * Backing list for display; getCount and getItem are overridden to read it, so the empty list
     * handed to the superclass is not what gets shown.
     */
    val items: ArrayList<SuggestionItem> = ArrayList()
    /**
     * Display order of groups, independent of how the map orders its keys.
     */
    private val allowGroups = arrayOf(SuggestionGroup.RECENT_SEARCH, SuggestionGroup.BRAND, SuggestionGroup.STORE)

    fun setSuggestion(itemMap: HashMap<SuggestionGroup, List<String>>) {
        getItems(itemMap)

        notifyDataSetChanged()
    }

    private fun getItems(itemMap: HashMap<SuggestionGroup, List<String>>) {
        items.clear()

        // Example: {STORE: [a], BRAND: []} yields just a store header then "a"; BRAND is skipped
        // because its list is empty.
        allowGroups
                .filter { itemMap.containsKey(it) && itemMap[it]!!.isNotEmpty() }
                .forEach { group ->
                    items.add(SuggestionItem(getGroupText(group), true, group))
                    items.addAll(itemMap[group]!!.map { SuggestionItem(it, false, group) })
                }

    }

    private fun getGroupText(group: SuggestionGroup): String {
        if (group === SuggestionGroup.BRAND)
            return activity.getString(R.string.shop_brand)

        else if (group === SuggestionGroup.STORE)
            return activity.getString(R.string.shop_retailer)

        else if (group === SuggestionGroup.RECENT_SEARCH)
            return activity.getString(R.string.title_recent_search)

        else return ""
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): SuggestionItem {
        return items[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var v = convertView
        if (v == null) {
            // inflate a simple text row for each View
            v = View.inflate(context, android.R.layout.simple_list_item_1, null)
        }

        val item = getItem(position)

        val textView = v as TextView
        // Colour is set on every bind because a recycled view may last have shown the other kind
        // of row.
        textView!!.setTextColor(ContextCompat.getColor(context, if (item.isHeader) R.color.grey500 else R.color.black))

        val textViewText = v.findViewById<View>(android.R.id.text1) as TextView
        textViewText.text = item.text

        // on selecting in drop down
        v.setOnClickListener {
            if (item.isHeader) return@setOnClickListener
            if (item.group == SuggestionGroup.RECENT_SEARCH)
                ShopV2Helper.onShopSearch(activity, item.text)

            else if (item.group == SuggestionGroup.BRAND)
                ShopV2Helper.onSelectBrandOption(activity, item.text)

            else if (item.group == SuggestionGroup.STORE)
                ShopV2Helper.onSelectStoreOption(activity, item.text)
        }
        return v
    }
}
