/*
 * Shows a checklist of colors and returns the checked ones to the host. The previously chosen
 * colors arrive as one comma-joined string argument and are split into a mutable list shared by
 * the click listener and the adapter. The listener toggles list membership and the row checkbox,
 * and the adapter reads the list when binding rows. The positive button passes the list to
 * EditImageActivity or BatchEditClosetActivity.
 */
package com.lormerel.closet.closetfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lormerel.closet.Constants;
import com.lormerel.closet.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectColorDialogFragment extends DialogFragment {
    /**
     * Comma-joined color keys; the argument's key is itself read from a string resource.
     */
    private String mColor;
    /**
     * Example: "red,blue" splits into the keys red and blue.
     */
    public static final String delimiter = ",";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mColor = getArguments().getString(getString(R.string.label_input_color));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Resources res = this.getResources();
        // The list is rebuilt from mColor every time the dialog is created, so unconfirmed toggles
        // are not carried into a recreated dialog.
        final List<String> selected = new ArrayList<>();
        if (mColor != null) {
            // The split keys must exactly match entries of R.array.Color for their rows to show as
            // checked.
            String[] colors = TextUtils.split(mColor, delimiter);
            selected.addAll(Arrays.asList(colors));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.color_dialog, null);
        builder.setView(view);

        ListView listView = (ListView) view.findViewById(R.id.color_list);

        // Labels and colors are parallel arrays: row i shows data[i] with swatch colors[i], so
        // both arrays need the same length and order.
        final String[] colorLabels = res.getStringArray(R.array.Color);
        final ColorListAdapter listAdapter = new ColorListAdapter(getActivity(), colorLabels, selected);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                final String item = listAdapter.getItem(position);
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.color_list_checkbox);
                // The visible checkbox and the list are toggled together, so the list keeps
                // matching what is shown.
                if (selected.contains(item)) {
                    checkBox.toggle();
                    selected.remove(item);
                } else {
                    checkBox.toggle();
                    selected.add(item);
                }
            }
        });

        builder.setPositiveButton(getString(R.string.positive_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Other hosts receive nothing.
                if (getActivity() instanceof EditImageActivity) {
                    ((EditImageActivity) getActivity()).onColorDialogClick(selected);
                } else if (getActivity() instanceof BatchEditClosetActivity) {
                    ((BatchEditClosetActivity) getActivity()).onColorDialogClick(selected);
                }
                SelectColorDialogFragment.this.dismiss();
            }
        });

        return builder.create();
    }

    public class ColorListAdapter extends BaseAdapter {

        private Context context;
        private String[] data;
        private int[] colors;
        private List<String> selected;

        public ColorListAdapter(Context context, String[] data, List<String> selected) {
            this.context = context;
            this.data = data;
            this.selected = selected;
            // Swatch colors come from R.array.color_picker and are indexed by row position.
            this.colors = context.getResources().getIntArray(R.array.color_picker);
        }

        @Override
        public int getCount() {
            return data.length;
        }

        @Override
        public String getItem(int position) {
            return data[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.color_list_group, null);
            }

            TextView textView = (TextView) view.findViewById(R.id.color_list_group);

            GradientDrawable solidDrawable = (GradientDrawable)ContextCompat.getDrawable(context, R.drawable.solid_color_shape);
            if (solidDrawable != null) {
                solidDrawable = (GradientDrawable) solidDrawable.mutate();
                solidDrawable.setColor(colors[position]);
            }
            textView.setCompoundDrawablesWithIntrinsicBounds(solidDrawable, null, null, null);
            textView.setCompoundDrawablePadding(50);

            // The stored value is a key; Constants.getStringByKey turns it into display text.
            textView.setText(Constants.getStringByKey(context, data[position]));

            // The check state comes only from the shared list and is set in both cases, so a
            // recycled row never keeps the previous row's check.
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.color_list_checkbox);
            if (selected.contains(data[position])) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            return view;
        }
    }
}
