/*
 * Binds closet items to grid cells that show an image, an optional caption and a check mark, and
 * is shared by several screens whose behaviour depends on the exact class of the context passed
 * in. When the context is MainActivity showing a ClosetFragment, the adapter also keeps a
 * selection list that the fragment reads for bulk actions. In select mode a tap toggles an item,
 * and a long press in normal mode enters select mode. Every change of selection or mode rewrites
 * the fragment's toolbar title with the selected and total counts.
 */
package com.lormerel.closet.closetfragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lormerel.closet.Constants;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.lormerel.closet.SquareImageView;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.lookbookfragment.AddLookBookActivity;
import com.lormerel.closet.lookbookfragment.SelectUsingItemActivity;
import com.lormerel.closet.packingfragment.SimplePackingActivity;
import com.lormerel.closet.social.CreateCollageLookActivity;
import com.lormerel.closet.statisticsfragment.StatItemSetActivity;

import java.util.ArrayList;
import java.util.List;

public class ClosetImageRecyclerViewAdapter extends RecyclerView.Adapter<ClosetImageRecyclerViewAdapter.ViewHolder> {
    /**
     * The bound list; setItems replaces it as a whole and refreshes every cell.
     */
    private List<ClosetItem> items;
    private Context context;
    /**
     * Optional captions matched to items by position; they may be null or shorter than items.
     */
    private List<String> texts;

    private Boolean selectMode = false;
    /**
     * enable and disable replace this list instead of clearing it, so a list got earlier from
     * getSelectedItems keeps its old contents; selectAll changes it in place.
     */
    private List<ClosetItem> selectedItems = new ArrayList<>();


    public ClosetImageRecyclerViewAdapter(Context context, List<ClosetItem> items) {
        this.context = context;
        this.items = items;
        // The image loader is set up here so that displayImage in onBindViewHolder has a
        // configured instance.
        MainActivity.Companion.initImageLoader(this.context);

    }

    public ClosetImageRecyclerViewAdapter(Context context, List<ClosetItem> items, List<String> texts) {
        this.context = context;
        this.items = items;
        this.texts = texts;
        MainActivity.Companion.initImageLoader(this.context);
    }

    public void setItems(List<ClosetItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setItems(List<ClosetItem> items, List<String> texts) {
        this.items = items;
        this.texts = texts;
        notifyDataSetChanged();
    }

    /**
     * Starts with an empty selection, refreshes the title count and redraws every cell so no check
     * marks carry over.
     */
    public void enableSelectMode() {
        this.selectMode = true;
        this.selectedItems = new ArrayList<>();
        updateTitle();
        notifyDataSetChanged();
    }

    public void disableSelectMode() {
        this.selectMode = false;
        this.selectedItems = new ArrayList<>();
        updateTitle();
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy, so later taps change what the caller holds.
     */
    public List<ClosetItem> getSelectedItems() {
        return this.selectedItems;
    }

    public void selectAll() {
        selectedItems.clear();
        selectedItems.addAll(items);
        updateTitle();
        notifyDataSetChanged();
    }

    /**
     * Acts only when hosted in MainActivity with a ClosetFragment in front; for example, 3 picked
     * out of 20 formats title_selected with 3 and 20, and outside select mode the plain closet
     * title is restored.
     */
    public void updateTitle() {
        if (context instanceof MainActivity) {
            Fragment mFragment = ((MainActivity) context).getCurrentFragment();
            if (mFragment instanceof ClosetFragment) {
                if (selectMode) {
                    String title = String.format(context.getString(R.string.title_selected),
                            selectedItems.size(), items.size());
                    ((ClosetFragment) mFragment).setToolbarTitle(title);
                } else {
                    ((ClosetFragment) mFragment).setToolbarTitle(context.getString(R.string.closet));
                }
            }
        }
    }


    // Return the size of items
    @Override
    public int getItemCount() {
        // A null list counts as empty, so no cells are bound.
        return items == null ? 0 : items.size();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.closet_image_row_layout, parent, false);

        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from dataset at this position
        // - replace the contents of the view with that element
        ClosetItem item = items.get(position);

        ImageLoader.getInstance().displayImage(
                Constants.getImageUri(context, item.realmGet$imagepath()),
                holder.getImageView(),
                Constants.UniversalImageLoaderOptions.CLOSET_OPTIONS

        );

        // Views are recycled, so both branches set visibility; with two captions, positions 0 and
        // 1 show text and position 5 hides it.
        if (texts != null && position < texts.size()) {
            holder.getTextView().setVisibility(View.VISIBLE);
            holder.getTextView().setText(texts.get(position));
        } else {
            holder.getTextView().setVisibility(View.GONE);
        }

        // The check mark shows only in select mode for items in the selection; contains relies on
        // ClosetItem equality.
        if (selectMode && selectedItems.contains(item)) {
            holder.getCheckButton().setVisibility(View.VISIBLE);
        } else {
            holder.getCheckButton().setVisibility(View.GONE);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        // each data item in our set
        private final SquareImageView imageView;
        private final TextView textView;
        private final ImageView checkButton;

        public ViewHolder(View view) {
            super(view);
            // get the reference of item view's
            imageView = (SquareImageView) view.findViewById(R.id.image_gallery_view);
            textView = (TextView) view.findViewById(R.id.image_gallery_view_text);
            checkButton = (ImageView) view.findViewById(R.id.image_gallery_check_button);

            this.getImageView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Exact class comparisons are used, so a subclass of one of these activities
                    // falls through to the later branches.
                    if (context.getClass() == AddLookBookActivity.class) {
                        ((AddLookBookActivity) context).onImageClick(items.get(getAdapterPosition()));
                    } else if (context.getClass() == SimplePackingActivity.class) {
                        ((SimplePackingActivity) context).onClosetClicked(getAdapterPosition());
                    } else if (context.getClass() == SelectSingleClosetActivity.class) {
                        ((SelectSingleClosetActivity) context).onItemClicked(items.get(getAdapterPosition()).realmGet$closetId());
                    } else {
                        // The pager intent is built for all remaining hosts; it carries every id
                        // in the list plus the tapped position, so the pager can swipe through the
                        // whole set.
                        ArrayList<String> itemList = new ArrayList<>();
                        for (ClosetItem ci : items) itemList.add(ci.realmGet$closetId());
                        Intent imageViewPager = new Intent(context, SimpleClosetViewPagerActivity.class);
                        imageViewPager.putStringArrayListExtra("CLOSET_ID_LIST", itemList);
                        imageViewPager.putExtra("POSITION", getAdapterPosition());

                        if (context.getClass() == MainActivity.class) {
                            Fragment mFragment = ((MainActivity) context).getCurrentFragment();

                            if (mFragment instanceof ClosetFragment) {
                                // In select mode the tap toggles membership and updates only this
                                // cell's check mark directly, without notifying the adapter, then
                                // refreshes the title count.
                                if (selectMode) {
                                    ClosetItem item = items.get(getAdapterPosition());
                                    if (selectedItems.contains(item)) {
                                        selectedItems.remove(item);
                                        checkButton.setVisibility(View.GONE);
                                    } else {
                                        selectedItems.add(item);
                                        checkButton.setVisibility(View.VISIBLE);
                                    }
                                    updateTitle();
                                } else {
                                    ((ClosetFragment) mFragment).startActivity(imageViewPager);
                                }
                            }
                        } else if (context.getClass() == ViewClosetActivity.class || context.getClass() == StatItemSetActivity.class) {
                            context.startActivity(imageViewPager);
                        } else if (context.getClass() == SelectUsingItemActivity.class) {
                            // Returns the tapped item's id to the activity that asked for it and
                            // closes that screen.
                            Intent selectIntent = new Intent();
                            selectIntent.putExtra("CLOSET_ID", items.get(getAdapterPosition()).realmGet$closetId());
                            ((SelectUsingItemActivity) context).setResult(Activity.RESULT_OK, selectIntent);
                            ((SelectUsingItemActivity) context).finish();
                        } else if (context.getClass() == CreateCollageLookActivity.class) {
                            ((CreateCollageLookActivity) context).onClosetClick(items.get(getAdapterPosition()));

                        }
                    }

                }
            });

            this.getImageView().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Reads the pressed item before the mode change, because setSelectMode below
                    // empties the selection.
                    ClosetItem item = items.get(getAdapterPosition());
                    if (context.getClass() == MainActivity.class) {
                        Fragment mFragment = ((MainActivity) context).getCurrentFragment();
                        // Only enters select mode from normal mode. setSelectMode(true) clears the
                        // selection through enableSelectMode, so the pressed item is added
                        // afterwards and notifyDataSetChanged shows its check mark. Returning true
                        // consumes the press, so no click follows.
                        if (mFragment instanceof ClosetFragment && !selectMode) {
                            ((ClosetFragment) mFragment).setSelectMode(true);
                            selectedItems.add(item);
                            updateTitle();
                            notifyDataSetChanged();
                            return true;
                        }
                    }

                    // On every other host, or if select mode is already on, the long press is not
                    // consumed.
                    return false;
                }
            });


        }

        // Get image view
        public SquareImageView getImageView() {
            return imageView;
        }

        public TextView getTextView() {
            return textView;
        }

        public ImageView getCheckButton() {
            return checkButton;
        }

    }
}
