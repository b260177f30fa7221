/*
 * Binds stored customize entries, each an (id, key) pair, to draggable rows for the DragListView
 * screens. Each row shows the display string for its key. Row taps and the rename and delete
 * buttons pass the raw key to a CustomizeItemInterface listener, which must be set with
 * setListener before any row is tapped. The first value of the pair serves as the unique item id
 * that the drag adapter uses to follow rows while they move.
 */
package com.lormerel.closet.customizefragment;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormerel.closet.Constants;
import com.lormerel.closet.R;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.List;

public class CustomizeDragItemAdapter extends DragItemAdapter<Pair<Integer, String>, CustomizeDragItemAdapter.ViewHolder> {
    private Context mContext;
    private int mLayoutId;
    private int mGrabHandleId;
    private boolean mDragOnLongPress;
    private CustomizeItemInterface mListener;
    /**
     * Each callback receives the stored key of the row, not its displayed text.
     */
    public interface CustomizeItemInterface {
        void onDelete(String value);
        void onRename(String value);
        void onItemClick(String value);
    }

    public void setListener(CustomizeItemInterface listener) {
        this.mListener = listener;
    }

    CustomizeDragItemAdapter(Context context, List<Pair<Integer, String>> list) {
        this.mContext = context;
        this.mLayoutId = R.layout.list_customize_single_item;
        this.mGrabHandleId = R.id.customize_single_list_text;
        // The text view also serves as the grab handle. With drag on long press, a long press on
        // the text starts a drag, while a short tap still reaches onItemClick.
        this.mDragOnLongPress = true;
        setItemList(list);
    }

    @NonNull
    @Override
    public CustomizeDragItemAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new CustomizeDragItemAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomizeDragItemAdapter.ViewHolder holder, int position) {
        // The superclass binding runs first, before this row's text and tag are set.
        super.onBindViewHolder(holder, position);
        String key = mItemList.get(position).second;
        // The key is translated for display only; mItemList keeps the raw key that callbacks and
        // storage use.
        String value = Constants.getStringByKey(mContext, key);
        holder.mText.setText(value);
        holder.itemView.setTag(mItemList.get(position));
    }

    @Override
    public long getUniqueItemId(int position) {
        // Returns the pair's first value as the row id, so ids must not repeat within the list.
        return mItemList.get(position).first;
    }

    public String getItemValue(int position) {
        return mItemList.get(position).second;
    }

    class ViewHolder extends DragItemAdapter.ViewHolder {
        TextView mText;
        ImageView mRenameButton;
        ImageView mDeleteButton;

        ViewHolder(View itemView) {
            super(itemView, mGrabHandleId, mDragOnLongPress);
            mText = itemView.findViewById(R.id.customize_single_list_text);
            mRenameButton = itemView.findViewById(R.id.customize_single_list_edit);
            mDeleteButton = itemView.findViewById(R.id.customize_single_list_delete);

            mRenameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so the key matches the row's current
                    // place even after drags.
                    mListener.onRename(getItemValue(getAdapterPosition()));
                }
            });

            mDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onDelete(getItemValue(getAdapterPosition()));
                }
            });

            mText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onItemClick(getItemValue(getAdapterPosition()));
                }
            });

        }
    }
}
