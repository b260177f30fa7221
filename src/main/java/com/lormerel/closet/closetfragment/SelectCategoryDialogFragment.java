/*
 * Presents a two-level category picker: a top list of categories and, for a category with
 * subcategories, a second list headed by a back entry. The click listener drives navigation by
 * swapping the adapter's data and storing the first-level pick in the adapter. The adapter infers
 * the level from whether the back sentinel is in its data. A final choice goes to the host
 * activity and closes the dialog: either a category with no subcategories, sent with an empty
 * subcategory, or a subcategory, sent together with its parent.
 */
package com.lormerel.closet.closetfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lormerel.closet.Constants;
import com.lormerel.closet.R;
import com.lormerel.closet.database.CustomizeItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectCategoryDialogFragment extends DialogFragment {

    public SelectCategoryDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.category_dialog, null);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view);
        ListView listView = (ListView) view.findViewById(R.id.category_list);

        // The map supplies each category's subcategories. categoryList is the top level and is
        // reused to restore that level when back is pressed.
        final HashMap<String, List<String>> categoryMap = CustomizeItem.getCategoryMap();
        final List<String> categoryList = CustomizeItem.getListByKey(CustomizeItem.CustomizeItemKey.CATEGORY_KEY);
        final CategoryListAdapter listAdapter = new CategoryListAdapter(getActivity(), categoryList);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                String clicked = listAdapter.getItem(position);

                // For the back entry, the top level is restored. firstClicked keeps its old value,
                // but it is only read at the second level, which is reached only after it is set
                // again.
                if (clicked.equals(listAdapter.BACK_ARROW)) {
                    listAdapter.resetData(categoryList);
                    listAdapter.notifyDataSetChanged();
                } else if (listAdapter.isFirstLevel()) {
                    List<String> subCategoryList = categoryMap.get(clicked);
                    // A category without subcategories is a final choice and is reported with an
                    // empty subcategory string.
                    if (subCategoryList.size() == 0) {
                        if (getActivity() instanceof EditImageActivity) {
                            ((EditImageActivity) getActivity()).onCategoryDialogClick(clicked, "");
                        } else if (getActivity() instanceof BatchEditClosetActivity) {
                            ((BatchEditClosetActivity) getActivity()).onCategoryDialogClick(clicked, "");
                        }
                        SelectCategoryDialogFragment.this.dismiss();
                    } else {
                        // The parent is remembered before switching lists, because second-level
                        // clicks report it together with the subcategory.
                        listAdapter.setFirstClicked(clicked);
                        // A fresh list is built so the back sentinel is never added to the map's
                        // own subcategory list. Example: subcategories [A, B] become [BACK, A, B],
                        // and isFirstLevel then returns false.
                        List<String> newData = new ArrayList<String>();
                        newData.add(0, listAdapter.BACK_ARROW);
                        newData.addAll(1, subCategoryList);
                        listAdapter.resetData(newData);
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    // At the second level, the remembered parent and the clicked subcategory are
                    // reported together.
                    if (getActivity() instanceof EditImageActivity) {
                        ((EditImageActivity) getActivity()).onCategoryDialogClick(listAdapter.getFirstClicked(), clicked);
                    } else if (getActivity() instanceof BatchEditClosetActivity) {
                        ((BatchEditClosetActivity) getActivity()).onCategoryDialogClick(listAdapter.getFirstClicked(), clicked);
                    }
                    SelectCategoryDialogFragment.this.dismiss();
                }
            }
        });

        return builder.create();
    }

    public class CategoryListAdapter extends BaseAdapter {

        /**
         * This is the sentinel item for the back row. It must not equal any category key, or
         * isFirstLevel and the click handler would treat that category as the back entry.
         */
        public final String BACK_ARROW = "BACK";

        private Context context;
        private List<String> data;
        private String firstClicked;

        public CategoryListAdapter(Context context, List<String> data) {
            this.context = context;
            this.data = data;
        }

        /**
         * The level is inferred from the data rather than stored, since only second-level lists
         * contain the back sentinel.
         */
        public boolean isFirstLevel() {
            if (data.contains(BACK_ARROW)) {
                return false;
            }
            return true;
        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public String getItem(int position) {
            return data == null ? null : data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The list reference is replaced without copying, so callers must call
         * notifyDataSetChanged afterwards for the ListView to redraw.
         */
        public void resetData(List<String> data) {
            this.data = data;
        }

        public void setFirstClicked(String firstClicked) {
            this.firstClicked = firstClicked;
        }

        public String getFirstClicked() {
            return firstClicked;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so both branches below reset the compound drawable; otherwise a
            // recycled back row would keep its arrow on a category row.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.category_list_group, null);
            }

            TextView textView = (TextView) view.findViewById(R.id.category_list_group);
            if (getItem(position).equals(BACK_ARROW)) {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_back_black, 0, 0,0);
                textView.setCompoundDrawablePadding(50);
                textView.setText("");
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,0);
                // Items are keys, and Constants.getStringByKey turns each one into display text.
                textView.setText(Constants.getStringByKey(context, getItem(position)));
            }

            return view;
        }
    }
}
