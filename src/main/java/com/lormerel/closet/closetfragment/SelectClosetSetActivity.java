/*
 * Lets the user pick several closet items from a grid and returns their ids to the caller. The id
 * list comes in through the "CLOSET_ID_LIST" extra and is shared by reference with the adapter,
 * which adds or removes ids as images are tapped and keeps the title showing the selected and
 * total counts. The refine menu entry opens ClosetRefineActivity with the current filter as a
 * string, and its result replaces the filter and the shown items while keeping the selection.
 * Finishing returns that same id list as "CLOSET_ID_LIST" with RESULT_OK.
 */
package com.lormerel.closet.closetfragment;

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
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.ClosetParams;

import java.util.ArrayList;
import java.util.List;

public class SelectClosetSetActivity extends TrackingActivity {
    /**
     * Request code for the refine screen, matched in onActivityResult.
     */
    public static final int RESULT_CLOSET_REFINE_ACTIVITY = 0;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private SelectClosetImageRecyclerViewAdapter mAdapter;

    private List<ClosetItem> mClosetItemList;
    /**
     * This is the same list object the adapter mutates, so it always reflects the current
     * selection.
     */
    private ArrayList<String> mSelectedIdList;

    private int mGridSize;
    private ClosetParams mClosetParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_select_closet);
        MainActivity.Companion.initImageLoader(this);

        // This is the starting filter for the first load; a successful refine later replaces it.
        mClosetParams = new ClosetParams(true);
        mClosetItemList = ClosetItem.filterItems(mClosetParams);
        // Without the extra, the screen starts with nothing selected.
        mSelectedIdList = getIntent().getStringArrayListExtra("CLOSET_ID_LIST");
        if (mSelectedIdList == null) {
            mSelectedIdList = new ArrayList<String>();
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.select_closet_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        // The column count comes from Constants.getGridSize for this context.
        mGridSize = Constants.getGridSize(SelectClosetSetActivity.this);
        mLayoutManager = new GridLayoutManager(SelectClosetSetActivity.this, mGridSize);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new SelectClosetImageRecyclerViewAdapter(SelectClosetSetActivity.this, mClosetItemList, mSelectedIdList);
        mRecyclerView.setAdapter(mAdapter);
        // This sets the initial title, because the adapter otherwise updates it only on taps and
        // in setItems.
        mAdapter.updateTitle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_select_closet, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.select_closet_refine:
                Intent refineIntent = new Intent(SelectClosetSetActivity.this, ClosetRefineActivity.class);
                // The filter crosses activities in its string form and is rebuilt with the
                // ClosetParams(String) constructor when the result comes back.
                refineIntent.putExtra("CLOSET_PARAMS", mClosetParams.toString());
                startActivityForResult(refineIntent, RESULT_CLOSET_REFINE_ACTIVITY);
                return true;
            case R.id.select_closet_finish:
                Intent intent = new Intent();
                // Ids of items hidden by the current filter stay selected and are returned as
                // well.
                intent.putStringArrayListExtra("CLOSET_ID_LIST", mAdapter.getSelectedClosetIdList());
                setResult(RESULT_OK, intent);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled refine leaves the filter and the items unchanged; data is only read on
        // RESULT_OK.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RESULT_CLOSET_REFINE_ACTIVITY:
                    // Only the item list changes here. selectedIds is untouched, so earlier picks
                    // survive a new filter.
                    mClosetParams = new ClosetParams(data.getStringExtra("CLOSET_PARAMS"));
                    mClosetItemList = ClosetItem.filterItems(mClosetParams);
                    mAdapter.setItems(mClosetItemList);
                    break;
            }
        }
    }

    // Contains the row item views
    public class SelectClosetImageRecyclerViewAdapter extends RecyclerView.Adapter<SelectClosetImageRecyclerViewAdapter.ViewHolder> {
        private Context context;
        private List<ClosetItem> items;
        private ArrayList<String> selectedIds;

        public SelectClosetImageRecyclerViewAdapter(Context context, List<ClosetItem> items, ArrayList<String> ids) {
            this.context = context;
            this.items = items;
            this.selectedIds = ids;
        }

        /**
         * The title is refreshed because the total count changed, and the grid is redrawn so the
         * check marks match the new items.
         */
        public void setItems(List<ClosetItem> items) {
            this.items = items;
            this.updateTitle();
            this.notifyDataSetChanged();
        }

        /**
         * This returns the live list, not a copy, so later taps change what the caller holds.
         */
        public ArrayList<String> getSelectedClosetIdList() {
            return selectedIds;
        }

        public void updateTitle() {
            // Example: with 3 ids selected and 20 items shown, the format receives 3 and 20. After
            // a refine, the selected count can exceed the visible selections, because hidden
            // selections remain.
            String title = String.format(getString(R.string.title_selected), selectedIds.size(), items.size());
            SelectClosetSetActivity.this.setTitle(title);
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.closet_image_row_layout, parent, false);
            ViewHolder vh = new ViewHolder(view);

            return vh;
        }

        // Replaces the content in the views that make up the item layout for the presented position.
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ClosetItem item = items.get(position);
            String curId = item.realmGet$closetId();

            // Visibility is set in both cases because holders are recycled and could otherwise
            // show the previous item's check mark.
            if (selectedIds.contains(curId)) {
                holder.getSelectButton().setVisibility(View.VISIBLE);
            } else {
                holder.getSelectButton().setVisibility(View.GONE);
            }

            String imagepath = item.realmGet$imagepath();
            // Images load through the shared ImageLoader singleton, which was initialized in
            // onCreate.
            ImageLoader.getInstance().displayImage(Constants.getImageUri(context, imagepath), holder.getImageView(), Constants.UniversalImageLoaderOptions.CLOSET_OPTIONS);
        }

        // Returns the number of items in the data set that this adapter is associated with
        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        // Provide a reference to the views for each row item
        public class ViewHolder extends RecyclerView.ViewHolder {
            private final ImageView selectedButton;
            private final SquareImageView imageView;

            public ViewHolder(View view) {
                super(view);

                selectedButton = (ImageView) view.findViewById(R.id.image_gallery_check_button);
                imageView = (SquareImageView) view.findViewById(R.id.image_gallery_view);
                // Tapping the image toggles the item's id in the shared list and flips the check
                // mark directly, without rebinding the row.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition is read at click time, so the item matches the
                        // holder's current position rather than the position it was bound at.
                        ClosetItem item = items.get(getAdapterPosition());
                        String curId = item.realmGet$closetId();
                        if (selectedIds.contains(curId)) {
                            // remove(Object) removes the matching id string, not an index.
                            selectedIds.remove(curId);
                            selectedButton.setVisibility(View.GONE);
                        } else {
                            selectedIds.add(curId);
                            selectedButton.setVisibility(View.VISIBLE);
                        }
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
    }

}
