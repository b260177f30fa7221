/*
 * Shows a multi-choice list dialog over option strings passed in the arguments, and hands the
 * chosen subset back to the hosting activity when the positive button is pressed. onCreate reads
 * the option list, the preselected list and an int category from the arguments, and builds the
 * adapter. onCreateDialog only attaches that adapter to the inflated list. On confirm, the host's
 * type and the category together decide which callback receives the adapter's current selection.
 */
package com.lormerel.closet.closetfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.lormerel.closet.R;
import com.lormerel.closet.lookbookfragment.BatchEditLookActivity;
import com.lormerel.closet.lookbookfragment.EditLookActivity;

import java.util.ArrayList;
import java.util.List;

public class MultiDialogFragment extends DialogFragment {

    /**
     * Holds a Category value read from the "TITLE" argument; getInt yields 0 (Occasion) when that
     * key is absent.
     */
    private int mCategory = 0;
    /**
     * These values are compared against mCategory to route the confirmed selection to the occasion
     * callback or the season callback.
     */
    public static class Category {
        public static int Occasion = 0;
        public static int Season = 1;
    }

    private List<String> mOptions;
    private List<String> mSelected;
    private MultiDialogAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing list arguments become empty lists, so the adapter always gets non-null data; an
        // absent selection means nothing starts checked.
        mOptions = getArguments().getStringArrayList("OPTION_LIST");
        mSelected = getArguments().getStringArrayList("SELECTED_LIST");
        if (mOptions == null) {
            mOptions = new ArrayList<>();
        }
        if (mSelected == null) {
            mSelected = new ArrayList<>();
        }
        // The adapter is built here, so onCreateDialog only attaches an existing adapter whose
        // selection state lives on this fragment.
        mAdapter = new MultiDialogAdapter(getActivity(), R.layout.color_list_group, mOptions);
        mAdapter.setSelected(new ArrayList<>(mSelected));
        mCategory = getArguments().getInt("TITLE");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.color_dialog, null);
        builder.setView(view);

        ListView listView = (ListView) view.findViewById(R.id.color_list);
        listView.setAdapter(mAdapter);

        builder.setPositiveButton(getString(R.string.positive_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The adapter edits a copy; the caller's list takes the picks only on confirm.
                mSelected.clear();
                mSelected.addAll(mAdapter.getSelected());
                // Hosts other than these four receive nothing. EditImageActivity and
                // BatchEditClosetActivity only accept the season category, so an occasion
                // selection confirmed there is dropped.
                if (getActivity() instanceof EditLookActivity) {
                    if (mCategory == Category.Occasion) {
                        ((EditLookActivity) getActivity()).onOccasionDialogClick(mAdapter.getSelected());
                    } else if (mCategory == Category.Season) {
                        ((EditLookActivity) getActivity()).onSeasonDialogClick(mAdapter.getSelected());
                    }
                } else if (getActivity() instanceof BatchEditLookActivity) {
                    if (mCategory == Category.Occasion) {
                        ((BatchEditLookActivity) getActivity()).onOccasionDialogClick(mAdapter.getSelected());
                    } else if (mCategory == Category.Season) {
                        ((BatchEditLookActivity) getActivity()).onSeasonDialogClick(mAdapter.getSelected());
                    }
                } else if (getActivity() instanceof EditImageActivity) {
                    if (mCategory == Category.Season) {
                        ((EditImageActivity) getActivity()).onSeasonDialogClick(mAdapter.getSelected());
                    }
                } else if (getActivity() instanceof BatchEditClosetActivity) {
                    if (mCategory == Category.Season) {
                        ((BatchEditClosetActivity) getActivity()).onSeasonDialogClick(mAdapter.getSelected());
                    }
                }
            }
        });

        return builder.create();
    }
}
