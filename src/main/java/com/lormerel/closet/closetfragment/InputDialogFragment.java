/*
 * A single-text-field dialog with three modes, chosen by which argument is present: brand, size or
 * saved-search name. Brand and size modes prefill the field, list the non-empty values already
 * used by closet items as tappable suggestions, and pass the text to the host activity's matching
 * callback on the positive button. Saved-search mode shows no suggestions and passes trimmed text
 * to the listener set through setOnInputListener. The modes are checked in that order, so if
 * several arguments are set, brand wins.
 */
package com.lormerel.closet.closetfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormerel.closet.R;
import com.lormerel.closet.database.ClosetItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InputDialogFragment extends DialogFragment {
    /**
     * Receives text in saved-search mode only. Brand and size results go to the host activity
     * instead.
     */
    public interface InputListener {
        void onInput(String inputText);
    }

    /**
     * Of these, only SAVED_SEARCH_NAME is read here. Brand and size are read under the label
     * string keys.
     */
    public static class Extra {
        public static String BRAND = "BRAND";
        public static String SIZE = "SIZE";
        public static String SAVED_SEARCH_NAME = "SAVED_SEARCH_NAME";
    }

    private InputListener mListener;
    private String mBrand;
    private String mSize;
    private String mSavedSearchName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each value is null when its key is absent, and that null is what turns the matching mode
        // off.
        Bundle args = getArguments();
        mBrand = args.getString(getString(R.string.label_input_brand));
        mSize = args.getString(getString(R.string.label_input_size));
        mSavedSearchName = args.getString(Extra.SAVED_SEARCH_NAME);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent; the dialog builder takes ownership of the view through setView.
        final View dialogView = inflater.inflate(R.layout.dialog_single_edit_text, null);
        final TextInputLayout inputLayout = (TextInputLayout) dialogView.findViewById(R.id.dialog_single_edit_text_layout);
        final EditText inputText = (EditText) dialogView.findViewById(R.id.dialog_single_edit_text);
        final TextView historyRecords = (TextView) dialogView.findViewById(R.id.dialog_single_edit_text_history_records);
        final ListView listView = (ListView) dialogView.findViewById(R.id.dialog_single_edit_text_list_view);
        if (mBrand != null) {
            inputText.setText(mBrand);
            // Suggest brands already used by closet items
            HashMap<String, Integer> brandMap = ClosetItem.getBrandCount();
            List<String> brandList = new ArrayList<>();
            for (String brand : brandMap.keySet()) {
                if (brand.length() > 0) brandList.add(brand);
            }
            if (brandList.size() > 0) {
                historyRecords.setVisibility(View.VISIBLE);
                final ArrayAdapter adapter = new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_list_item_1, brandList.toArray(new String[brandList.size()]));
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Tapping a suggestion only replaces the field text. The user still
                        // confirms with the positive button.
                        inputText.setText(((String) adapter.getItem(position)));
                    }
                });
            }
            inputLayout.setHint(getString(R.string.label_input_brand));
            builder.setView(dialogView);
            builder.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String text = inputText.getText().toString();
                    // The typed text goes to whichever host activity shows the dialog, untrimmed.
                    // Any other host receives nothing.
                    if (getActivity() instanceof EditImageActivity) {
                        ((EditImageActivity) getActivity()).onBrandDialogClick(text);
                    } else if (getActivity() instanceof BatchEditClosetActivity) {
                        ((BatchEditClosetActivity) getActivity()).onBrandDialogClick(text);
                    }
                    InputDialogFragment.this.dismiss();
                }
            });
            return builder.create();
        }
        // Size mode mirrors brand mode, using getSizeCount for the suggestions and the size
        // callbacks.
        if (mSize != null) {
            inputText.setText(mSize);
            // Suggest sizes already used by closet items
            HashMap<String, Integer> sizeMap = ClosetItem.getSizeCount();
            List<String> sizeList = new ArrayList<>();
            for (String size : sizeMap.keySet()) {
                if (size.length() > 0) sizeList.add(size);
            }
            if (sizeList.size() > 0) {
                historyRecords.setVisibility(View.VISIBLE);
                final ArrayAdapter adapter = new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_list_item_1, sizeList.toArray(new String[sizeList.size()]));
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        inputText.setText(((String) adapter.getItem(position)));
                    }
                });
            }
            inputLayout.setHint(getString(R.string.label_input_size));
            builder.setView(dialogView);
            builder.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String text = inputText.getText().toString();
                    if (getActivity() instanceof EditImageActivity) {
                        ((EditImageActivity) getActivity()).onSizeDialogClick(text);
                    } else if (getActivity() instanceof BatchEditClosetActivity) {
                        ((BatchEditClosetActivity) getActivity()).onSizeDialogClick(text);
                    }
                    InputDialogFragment.this.dismiss();
                }
            });
            return builder.create();
        }
        // The text is trimmed before use, for example "  work  " becomes "work". Nothing is passed
        // on if no listener was set.
        if (mSavedSearchName != null) {
            inputText.setText(mSavedSearchName);
            inputLayout.setHint(getString(R.string.title_save));
            builder.setView(dialogView);
            builder.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String text = inputText.getText().toString().trim();
                    if (mListener != null) {
                        mListener.onInput(text);
                    }
                    InputDialogFragment.this.dismiss();
                }
            });
            return builder.create();
        }
        // Reached only when none of the three arguments was given.
        return null;
    }

    /**
     * Must be called before the positive button is pressed, or the saved-search text goes nowhere.
     */
    public void setOnInputListener(InputListener listener) {
        mListener = listener;
    }

}
