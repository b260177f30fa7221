/*
 * Feeds a checkable list of keys with no "all" row. Each row shows its key's display text, and a
 * tap toggles that key in the selected list and then redraws every row from it.
 */
package com.lormerel.closet.closetfragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lormerel.closet.Constants;
import com.lormerel.closet.R;

import java.util.ArrayList;
import java.util.List;

public class MultiDialogAdapter extends ArrayAdapter<String> {
    private Context context;
    private List<String> objects;
    private List<String> selected;

    public MultiDialogAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
        this.context = context;
        this.objects = objects;
        // Starts empty. setSelected swaps in the caller's list, and later taps then edit that same
        // list.
        selected = new ArrayList<>();
    }

    public void setSelected(List<String> selected) {
        this.selected = selected;
        this.notifyDataSetChanged();
    }

    public List<String> getSelected() {
        return selected;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.color_list_group, null);
        }
        TextView color = (TextView) convertView.findViewById(R.id.color_list_group);
        final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.color_list_checkbox);

        final String item = objects.get(position);

        color.setText(Constants.getStringByKey(context, item));

        if (selected.contains(item)) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Membership in selected decides the toggle, not the checkbox. The redraw then
                // brings every checkbox back in line with selected.
                if (selected.contains(item)) {
                    selected.remove(item);
                } else {
                    selected.add(item);
                }
                checkBox.toggle();
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    @Override
    public int getCount() {
        // Counts the list passed to the constructor, so it must not be null.
        return objects.size();
    }
}
