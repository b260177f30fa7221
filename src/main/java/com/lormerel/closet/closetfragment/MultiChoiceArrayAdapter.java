/*
 * Feeds a checkable list whose first option stands for "all" and whose other rows are individual
 * keys held in a selected list. Each row shows the display text for its key, with a colour swatch
 * in colour mode, and a tap edits the selected list directly and then redraws. "All" is never
 * stored: an empty selected list is what checks the first row. getSelected returns that same list
 * to the caller.
 */
package com.lormerel.closet.closetfragment;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lormerel.closet.Constants;
import com.lormerel.closet.R;

import java.util.List;

public class MultiChoiceArrayAdapter extends ArrayAdapter<String> {
    private Context context;
    private List<String> options;
    private List<String> selected;
    /**
     * In colour mode, rows after the first get a swatch for their colour key.
     */
    private Boolean colorMode;

    public MultiChoiceArrayAdapter(Context context, List<String> allOptions, List<String> selectedOptions) {
        super(context, 0, allOptions);
        this.context = context;
        options = allOptions;
        // Keeps the caller's list rather than a copy, so taps change the caller's list too.
        selected = selectedOptions;
        colorMode = false;
    }

    public MultiChoiceArrayAdapter(Context context, List<String> allOptions, List<String> selectedOptions, Boolean addColor) {
        super(context, 0, allOptions);
        this.context = context;
        options = allOptions;
        selected = selectedOptions;
        colorMode = addColor;
    }

    public void setSelected(List<String> newSelected) {
        selected = newSelected;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return options == null ? 0 : options.size();
    }

    @Override
    public String getItem(int position) {
        return options.get(position);
    }

    public List<String> getSelected() {
        return selected;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.shop_items_refine_list, null);
        }

        final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.shop_items_refine_color_list_check_box);
        TextView displayText = (TextView) convertView.findViewById(R.id.shop_items_refine_color_list_label);
        final String stringName = getItem(position);
        String localizedText = Constants.getStringByKey(context, stringName);
        // The first row stands for "all": it is checked when nothing is selected
        if (position == 0) {
            // The "all" row never shows a swatch; it is cleared because row views are reused.
            if (colorMode) {
                displayText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            displayText.setText(localizedText);
            if (selected.size() == 0) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
        } else {
            if (colorMode) {
                // Derives the colour resource name by removing "color_" from the key, for example
                // color_red becomes red. Keys with no such colour resource get no swatch.
                String colorResourceStr = stringName.replace("color_", "");
                int resID = context.getResources().getIdentifier(colorResourceStr, "color", context.getPackageName());
                if (resID != 0) {
                    GradientDrawable solidColorShape = (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.solid_color_shape);
                    if (solidColorShape != null) {
                        solidColorShape = (GradientDrawable) solidColorShape.mutate();
                        solidColorShape.setColor(ContextCompat.getColor(context, resID));
                    }
                    displayText.setCompoundDrawablesWithIntrinsicBounds(solidColorShape, null, null, null);
                    // Padding is 50 pixels between the swatch and the text.
                    displayText.setCompoundDrawablePadding(50);
                } else {
                    displayText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
            displayText.setText(localizedText);
            if (selected.contains(stringName)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
        }
        // The action depends on the checkbox state as drawn. An unchecked "all" clears the
        // selection, an unchecked item is added, and a checked item is removed. A checked "all"
        // does nothing, since it is checked only while the list is already empty.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkBox.isChecked()) {
                    if (position == 0) {
                        selected.clear();
                    } else {
                        selected.add(getItem(position));
                    }
                } else {
                    if (position > 0) {
                        selected.remove(getItem(position));
                    }
                }
                notifyDataSetChanged();
            }
        });
        return convertView;
    }
}
