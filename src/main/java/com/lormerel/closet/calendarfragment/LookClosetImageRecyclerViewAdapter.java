/*
 * Feeds a grid of square images that shows looks first and closet items after them as one list,
 * loading each picture through the shared Universal Image Loader. Positions below the look count
 * index into the look list; the rest are offset by that count into the item list. When the host is
 * CalendarActivity, a tap opens a pager over the whole list of that kind at the tapped index, and
 * a long press asks the activity to delete the entry. With any other host, both gestures do
 * nothing.
 */
package com.lormerel.closet.calendarfragment;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lormerel.closet.Constants;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.lormerel.closet.SquareImageView;
import com.lormerel.closet.closetfragment.SimpleClosetViewPagerActivity;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.LookItem;
import com.lormerel.closet.lookbookfragment.SimpleLookViewPagerActivity;

import java.util.ArrayList;
import java.util.List;

public class LookClosetImageRecyclerViewAdapter extends RecyclerView.Adapter<LookClosetImageRecyclerViewAdapter.ViewHolder> {

    private Context context;
    private List<LookItem> looks;
    private List<ClosetItem> items;

    public LookClosetImageRecyclerViewAdapter(Context context, List<LookItem> looks, List<ClosetItem> items) {
        this.context = context;
        this.looks = looks;
        this.items = items;
        // The ImageLoader singleton must be set up before onBindViewHolder calls displayImage, so
        // it is initialised here.
        MainActivity.Companion.initImageLoader(this.context);
    }

    /**
     * Replaces the whole list and redraws every row; there is no finer-grained change
     * notification.
     */
    public void setLooks(List<LookItem> looks) {
        this.looks = looks;
        this.notifyDataSetChanged();
    }

    public void setItems(List<ClosetItem> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.closet_image_row_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Example: with 3 looks and 2 items, positions 0 to 2 show looks, and position 4 shows
        // items.get(4 - 3), the second item.
        int lookCount = looks == null ? 0 : looks.size();
        if (position < lookCount) {
            LookItem item = looks.get(position);
            ImageLoader.getInstance().displayImage(Constants.getImageUri(context, item.realmGet$imagepath()),
                    holder.getImageView(), Constants.UniversalImageLoaderOptions.CLOSET_OPTIONS);
        } else {
            ClosetItem item = items.get(position - lookCount);
            ImageLoader.getInstance().displayImage(Constants.getImageUri(context, item.realmGet$imagepath()),
                    holder.getImageView(), Constants.UniversalImageLoaderOptions.CLOSET_OPTIONS);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty here.
        return (looks == null ? 0 : looks.size()) + (items == null ? 0 : items.size());
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final SquareImageView imageView;

        public ViewHolder(View view) {
            super(view);
            imageView = (SquareImageView) view.findViewById(R.id.image_gallery_view);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The exact class comparison means a subclass of CalendarActivity gets no tap
                    // behaviour; the casts in the long-press handler also rely on this check.
                    if (context.getClass() == CalendarActivity.class) {
                        int position = getAdapterPosition();
                        if (position < looks.size()) {
                            // The pager receives every look's id plus the tapped index, so the
                            // user can swipe through the whole list starting at the tapped look.
                            ArrayList<String> lookIds = new ArrayList<>();
                            for (LookItem look : looks) {
                                lookIds.add(look.realmGet$lookId());
                            }

                            Intent i = new Intent(context, SimpleLookViewPagerActivity.class);
                            i.putStringArrayListExtra("LOOK_ID_LIST", lookIds);
                            i.putExtra("POSITION", position);
                            context.startActivity(i);
                        } else {
                            ArrayList<String> closetIds = new ArrayList<>();
                            for (ClosetItem item : items) {
                                closetIds.add(item.realmGet$closetId());
                            }

                            Intent i = new Intent(context, SimpleClosetViewPagerActivity.class);
                            i.putStringArrayListExtra("CLOSET_ID_LIST", closetIds);
                            // The index is made relative to the item list, so it matches the id
                            // list just built.
                            i.putExtra("POSITION", position - looks.size());
                            context.startActivity(i);
                        }
                    }
                }
            });
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning true consumes the long press so no tap follows. Outside
                    // CalendarActivity it returns false and the press is passed on.
                    if (context.getClass() == CalendarActivity.class) {
                        int position = getAdapterPosition();
                        if (position < looks.size()) {
                            ((CalendarActivity) context).onDeleteLookClicked(looks.get(position).realmGet$lookId());
                        } else {
                            ((CalendarActivity) context).onDeleteItemClicked(items.get(position - looks.size()).realmGet$closetId());
                        }
                        return true;
                    }
                    return false;
                }
            });
        }

        public SquareImageView getImageView() {
            return this.imageView;
        }
    }
}
