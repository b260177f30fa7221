/*
 * Shows look images in a grid and routes taps according to the exact class of the hosting context.
 * In the packing and single-select screens, a tap is forwarded to the host. Elsewhere a tap opens
 * a pager over all looks at the tapped position. On MainActivity's look book fragment, a long
 * press instead starts select mode, and later taps toggle membership in selectedItems. selectMode
 * and selectedItems are shared by the click handlers, by onBindViewHolder, which draws the check
 * mark, and by updateTitle, which writes a selected-of-total title into the fragment's toolbar.
 */
package com.lormerel.closet.lookbookfragment;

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
import com.lormerel.closet.database.LookItem;
import com.lormerel.closet.packingfragment.SimplePackingActivity;
import com.lormerel.closet.statisticsfragment.StatLookSetActivity;

import java.util.ArrayList;
import java.util.List;

public class LookImageRecyclerViewAdapter extends RecyclerView.Adapter<LookImageRecyclerViewAdapter.ViewHolder> {
    private List<LookItem> items;
    /**
     * Captions match items by index. The list may be null or shorter than items, and positions
     * with no caption hide the text view.
     */
    private List<String> texts;
    private Context context;
    /**
     * Membership is tested with contains and remove, so LookItem equality decides whether a look
     * counts as selected.
     */
    private List<LookItem> selectedItems = new ArrayList<>();
    /**
     * Set by enableSelectMode and disableSelectMode. The click handlers and binding read it.
     */
    private Boolean selectMode = false;

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final SquareImageView imageView;
        private final TextView textView;
        private final ImageView checkButton;

        public ViewHolder(View view) {
            super(view);

            imageView = (SquareImageView) view.findViewById(R.id.image_gallery_view);
            textView = (TextView) view.findViewById(R.id.image_gallery_view_text);
            checkButton = (ImageView) view.findViewById(R.id.image_gallery_check_button);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The exact class is compared, so a subclass of these activities falls through
                    // to the pager branch.
                    if (context.getClass() == SimplePackingActivity.class) {
                        ((SimplePackingActivity) context).onLookClicked(getAdapterPosition());
                    } else if (context.getClass() == SelectSingleLookActivity.class) {
                        ((SelectSingleLookActivity) context).onItemClicked(items.get(getAdapterPosition()).realmGet$lookId());
                    } else {
                        // Ids of every look are sent, so the pager can swipe across the whole
                        // list, starting at the tapped POSITION.
                        ArrayList<String> idList = new ArrayList<String>();
                        for (LookItem item : items) {
                            idList.add(item.realmGet$lookId());
                        }

                        Intent intent = new Intent(context, SimpleLookViewPagerActivity.class);
                        intent.putStringArrayListExtra("LOOK_ID_LIST", idList);
                        intent.putExtra("POSITION", getAdapterPosition());

                        if (context.getClass() == MainActivity.class) {
                            Fragment fragment = ((MainActivity) context).getCurrentFragment();
                            if (fragment instanceof LookBookFragment) {
                                // In select mode a tap toggles the look and updates only this
                                // row's check mark instead of rebinding. The title is then
                                // recounted.
                                if (selectMode) {
                                    // Get current selected item
                                    LookItem currentItem = items.get(getAdapterPosition());

                                    // Update list and UI
                                    if (selectedItems.contains(currentItem)) {
                                        selectedItems.remove(currentItem);
                                        checkButton.setVisibility(View.GONE);
                                    } else {
                                        selectedItems.add(currentItem);
                                        checkButton.setVisibility(View.VISIBLE);
                                    }
                                    updateTitle();
                                } else {
                                    fragment.startActivity(intent);
                                }
                            }
                        } else if (context.getClass() == StatLookSetActivity.class || context.getClass() == ViewLookActivity.class) {
                            // Only these two hosts open the pager directly; any other host class
                            // ignores the tap.
                            context.startActivity(intent);
                        }
                    }
                }
            });

            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    LookItem currentItem = items.get(getAdapterPosition());

                    if (context.getClass() == MainActivity.class) {
                        Fragment fragment = ((MainActivity) context).getCurrentFragment();
                        if (fragment instanceof LookBookFragment) {
                            // Select mode is entered only once. The pressed look becomes the first
                            // selection, and the whole list is rebound so check marks can appear.
                            // In every other case false is returned, leaving the long press
                            // unconsumed.
                            if (!selectMode) {
                                ((LookBookFragment) fragment).setSelectMode(true);
                                selectedItems.add(currentItem);
                                updateTitle();
                                notifyDataSetChanged();
                                return true;
                            }
                        }
                    }

                    return false;
                }
            });
        }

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

    public LookImageRecyclerViewAdapter(Context context, List<LookItem> items) {
        this.context = context;
        this.items = items;
        // The image loader is set up before any bind calls ImageLoader.getInstance.
        MainActivity.Companion.initImageLoader(this.context);
    }

    public LookImageRecyclerViewAdapter(Context context, List<LookItem> items, List<String> texts) {
        this.context = context;
        this.items = items;
        this.texts = texts;
        MainActivity.Companion.initImageLoader(this.context);
    }

    /**
     * Replacing items keeps selectedItems, so selected looks missing from the new list still count
     * in the title.
     */
    public void setItems(List<LookItem> newItems) {
        items = newItems;
        notifyDataSetChanged();
    }

    public void setItems(List<LookItem> newItems, List<String> newTexts) {
        items = newItems;
        texts = newTexts;
        notifyDataSetChanged();
    }

    public void enableSelectMode() {
        selectMode = true;
        // A new list replaces the old one, so a list obtained earlier from getSelectedItems keeps
        // its contents.
        selectedItems = new ArrayList<>();
        updateTitle();
        notifyDataSetChanged();
    }

    public void disableSelectMode() {
        selectMode = false;
        selectedItems = new ArrayList<>();
        updateTitle();
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy; later toggles change what the caller holds.
     */
    public List<LookItem> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Clearing first prevents duplicates, so the count equals items.size(). For example, 12 looks
     * give a title of 12 of 12.
     */
    public void selectAll() {
        selectedItems.clear();
        selectedItems.addAll(items);
        updateTitle();
        notifyDataSetChanged();
    }

    public void updateTitle() {
        if (context instanceof MainActivity) {
            Fragment fragment = ((MainActivity) context).getCurrentFragment();
            if (fragment instanceof LookBookFragment) {
                if (selectMode) {
                    // The format takes the selected count, then the total, for example 3 selected
                    // of 10 looks.
                    String title = String.format(context.getString(R.string.title_selected), selectedItems.size(), items.size());
                    ((LookBookFragment) fragment).setToolbarTitle(title);
                } else {
                    ((LookBookFragment) fragment).setToolbarTitle(context.getString(R.string.look_book));
                }
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.closet_image_row_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LookItem item = items.get(position);
        ImageLoader.getInstance().displayImage(Constants.getImageUri(context, item.realmGet$imagepath()), holder.getImageView(),
                Constants.UniversalImageLoaderOptions.CLOSET_OPTIONS);

        // With 5 captions and 8 looks, positions 0–4 show text and positions 5–7 hide the caption.
        if (texts != null && position < texts.size()) {
            holder.getTextView().setVisibility(View.VISIBLE);
            holder.getTextView().setText(texts.get(position));
        } else {
            holder.getTextView().setVisibility(View.GONE);
        }

        // Rows are recycled, so the check mark is set in both branches; otherwise a reused row
        // could keep a stale mark.
        if (selectMode && selectedItems.contains(item)) {
            holder.getCheckButton().setVisibility(View.VISIBLE);
        } else {
            holder.getCheckButton().setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Null items yield an empty grid instead of an exception.
        return (items == null) ? 0 : items.size();
    }
}
