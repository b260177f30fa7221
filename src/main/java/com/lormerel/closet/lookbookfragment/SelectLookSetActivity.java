/*
 * Lets the user pick several looks from a grid and returns their ids. It starts with every look
 * that LookParams(true) matches and preselects the ids passed in "LOOK_ID_LIST". The refine menu
 * item sends the current params to LookBookRefineActivity. On RESULT_OK the list is refiltered and
 * the adapter's items are swapped, while the chosen ids are kept. The inner adapter toggles ids in
 * the same list the activity holds and writes a selected-of-total title into the activity. Finish
 * returns that list under "LOOK_ID_LIST".
 */
package com.lormerel.closet.lookbookfragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lormerel.closet.Constants;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.lormerel.closet.SquareImageView;
import com.lormerel.closet.TrackingActivity;
import com.lormerel.closet.database.LookItem;
import com.lormerel.closet.database.LookParams;

import java.util.ArrayList;
import java.util.List;

public class SelectLookSetActivity extends TrackingActivity {
    /**
     * The request code used to recognise the refine screen's result in onActivityResult.
     */
    public static final int RESULT_LOOK_REFINE_ACTIVITY = 0;

    private RecyclerView mRecyclerView;
    private SelectLookImageRecyclerViewAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private LookParams mLookParams;
    private List<LookItem> mLookItemList;
    private int mGridSize;
    /**
     * Shared by reference with the adapter, which adds and removes ids in place, so it is the same
     * list getSelectedLookIdList returns.
     */
    private ArrayList<String> mSelectedIdList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_select_closet);
        MainActivity.Companion.initImageLoader(this);

        // The filter always starts from defaults here; no params are read from the launching
        // intent.
        mLookParams = new LookParams(true);
        mLookItemList = LookItem.filterItems(mLookParams);
        mSelectedIdList = getIntent().getStringArrayListExtra("LOOK_ID_LIST");
        // Null when the caller passes no ids. An empty list lets contains, add and size work
        // without checks.
        if (mSelectedIdList == null) {
            mSelectedIdList = new ArrayList<String>();
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.select_closet_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mGridSize = Constants.getGridSize(this);
        mLayoutManager = new GridLayoutManager(this, mGridSize);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new SelectLookImageRecyclerViewAdapter(this, mLookItemList, mSelectedIdList);
        mRecyclerView.setAdapter(mAdapter);

        // Sets the initial title once, because the adapter only recounts on taps and on setItems.
        mAdapter.updateTitle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_select_look, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.select_look_refine:
                Intent intent = new Intent(this, LookBookRefineActivity.class);
                intent.putExtra("LOOK_PARAMS", mLookParams.toString());
                startActivityForResult(intent, RESULT_LOOK_REFINE_ACTIVITY);
                return true;
            case R.id.select_look_finish:
                Intent resultIntent = new Intent();
                // The returned ids may include looks hidden by the current filter, since refining
                // never drops selections.
                resultIntent.putStringArrayListExtra("LOOK_ID_LIST", mAdapter.getSelectedLookIdList());
                setResult(RESULT_OK, resultIntent);
                finish();
                return true;
            case android.R.id.home:
                // Home finishes without a result, so the caller's earlier selection is left as it
                // was.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The data is read only on RESULT_OK, which the refine screen always sends with a
        // "LOOK_PARAMS" extra. A cancelled refine keeps the current list.
        if (resultCode == RESULT_OK && requestCode == RESULT_LOOK_REFINE_ACTIVITY) {
            mLookParams = new LookParams(data.getStringExtra("LOOK_PARAMS"));
            mLookItemList = LookItem.filterItems(mLookParams);
            mAdapter.setItems(mLookItemList);
        }
    }

    /**
     * An inner class, so updateTitle can call the activity's getString and setTitle directly.
     */
    public class SelectLookImageRecyclerViewAdapter extends RecyclerView.Adapter<SelectLookImageRecyclerViewAdapter.ViewHolder> {
        private Context context;
        private List<LookItem> items;
        private ArrayList<String> selectedIds;

        public class ViewHolder extends RecyclerView.ViewHolder {
            private final ImageView selectedButton;
            private final SquareImageView imageView;

            public ViewHolder(View view) {
                super(view);

                selectedButton = (ImageView) view.findViewById(R.id.image_gallery_check_button);
                imageView = (SquareImageView) view.findViewById(R.id.image_gallery_view);

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LookItem currentItem = items.get(getAdapterPosition());
                        // Membership is tracked by look id rather than by LookItem, so selections
                        // still match after refiltering builds new item objects.
                        if (selectedIds.contains(currentItem.realmGet$lookId())) {
                            selectedIds.remove(currentItem.realmGet$lookId());
                            selectedButton.setVisibility(View.GONE);
                        } else {
                            selectedIds.add(currentItem.realmGet$lookId());
                            selectedButton.setVisibility(View.VISIBLE);
                        }
                        // Only this row's check mark was changed, so the title is recounted
                        // without a rebind.
                        updateTitle();
                    }
                });
            }

            public SquareImageView getImageView() {
                return imageView;
            }

            public ImageView getSelectButton() {
                return selectedButton;
            }
        }

        public SelectLookImageRecyclerViewAdapter(Context context, List<LookItem> items, ArrayList<String> selectedIds) {
            this.context = context;
            this.items = items;
            this.selectedIds = selectedIds;
        }

        public void setItems(List<LookItem> items) {
            this.items = items;
            // The total is recounted from the new list, while the selected count still includes
            // hidden ids. For example, with 4 ids chosen and a filter leaving 6 looks, the title
            // shows 4 of 6.
            updateTitle();
            notifyDataSetChanged();
        }

        public ArrayList<String> getSelectedLookIdList() {
            return selectedIds;
        }

        public void updateTitle() {
            String title =  String.format(getString(R.string.title_selected), selectedIds.size(), items.size());
            setTitle(title);
        }

        @Override
        public SelectLookImageRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.closet_image_row_layout, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SelectLookImageRecyclerViewAdapter.ViewHolder holder, int position) {
            LookItem item = items.get(position);

            // Recycled rows need visibility set in both branches so they don't keep an old check
            // mark.
            if (selectedIds.contains(item.realmGet$lookId())) {
                holder.getSelectButton().setVisibility(View.VISIBLE);
            } else {
                holder.getSelectButton().setVisibility(View.GONE);
            }
            ImageLoader.getInstance().displayImage(Constants.getImageUri(context, item.realmGet$imagepath()),
                    holder.getImageView(), Constants.UniversalImageLoaderOptions.CLOSET_OPTIONS);
        }

        @Override
        public int getItemCount() {
            return (items == null) ? 0 : items.size();
        }
    }
}
