/*
 * Lists string option keys as rows with a label and a checkbox. The box is checked on the row
 * whose option equals the single selected value. Tapping a row makes its option the selected value
 * and refreshes the list.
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

import java.util.List;

public class SingleChoiceArrayAdapter extends ArrayAdapter<String> {

    private Context context;
    private List<String> options;
    private String selected;

    public SingleChoiceArrayAdapter(Context context, List<String> options, String selected) {
        // Resource 0 is passed because getView inflates its own row layout.
        super(context, 0, options);
        this.context = context;
        this.options = options;
        this.selected = selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null options list shows as zero rows.
        return this.options == null ? 0 : this.options.size();
    }

    @Override
    public String getItem(int i) {
        return this.options.get(i);
    }

    public String getSelected() {
        return this.selected;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(this.context, R.layout.shop_items_refine_list, null);
        }
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.shop_items_refine_color_list_check_box);
        final TextView labelView = (TextView) convertView.findViewById(R.id.shop_items_refine_color_list_label);
        String option = getItem(position);
        labelView.setText(Constants.getStringByKey(this.context, option));
        // selected must be non-null here, since equals is called on it. Duplicate options equal to
        // it are all checked.
        checkBox.setChecked(this.selected.equals(option));
        // The listener is set on every bind, so a recycled row always selects the option at its
        // current position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected = getItem(position);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }
}
