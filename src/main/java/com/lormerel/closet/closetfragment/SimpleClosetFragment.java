/*
 * Shows the read-only details of one closet item, whose id arrives in the fragment arguments under
 * "CLOSET_ID". The item is loaded through ClosetItem.getItemById. Its image, category, colors,
 * brand, price, seasons, status, size, note and shop link are written into the inflated layout,
 * and stored keys are turned into display text through Constants. The note and shop link views are
 * hidden when those fields are empty. Tapping the shop label logs an event through the hosting
 * TrackingActivity and opens the link with an ACTION_VIEW intent.
 */
package com.lormerel.closet.closetfragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormerel.closet.Constants;
import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.statisticsfragment.StatisticsActivity;

public class SimpleClosetFragment extends Fragment {

    private String mClosetId;
    private ClosetItem mClosetItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_simple_closet, container, false);

        // The fragment must be created with an arguments Bundle, as the pager adapter does; only
        // the id string is read from it.
        mClosetId = this.getArguments().getString("CLOSET_ID");
        if (mClosetId == null) {
            // With no id, the layout is returned as inflated, with none of its views filled.
            return v;
        }

        mClosetItem = ClosetItem.getItemById(mClosetId);

        ImageView itemImage = (ImageView) v.findViewById(R.id.simple_image_view);
        // The stored image path is turned into an absolute file path first. If the file cannot be
        // decoded, BitmapFactory returns null and the image view is left empty.
        itemImage.setImageBitmap(BitmapFactory.decodeFile(Constants.getImageAbsolutePath(getActivity(), mClosetItem.realmGet$imagepath())));

        TextView categoryView = (TextView) v.findViewById(R.id.simple_image_category);
        String categoryMainText = Constants.getStringByKey(getActivity(), mClosetItem.realmGet$category());
        String categoryText = categoryMainText;
        // The subcategory is added only when it is non-empty, joined by " - ". For example, main
        // text A and subcategory text B give "A - B", while an empty subcategory leaves just "A".
        if (mClosetItem.realmGet$subcategory().length() > 0) {
            categoryText = categoryMainText + " - " + Constants.getStringByKey(getActivity(), mClosetItem.realmGet$subcategory());
        }
        categoryView.setText(categoryText);

        TextView colorView = (TextView) v.findViewById(R.id.simple_image_color);
        colorView.setText(Constants.getStringByKeyListString(getActivity(), mClosetItem.realmGet$color()));

        TextView brandView = (TextView) v.findViewById(R.id.simple_image_brand);
        brandView.setText(mClosetItem.realmGet$brand());

        TextView priceView = (TextView) v.findViewById(R.id.simple_image_price);
        priceView.setText(StatisticsActivity.convertDecimalNumberToCurrency(mClosetItem.realmGet$price()));

        TextView seasonView = (TextView) v.findViewById(R.id.simple_image_season);
        String[] seasonList = TextUtils.split(mClosetItem.realmGet$season(), ",");
        // Only the count is compared, not which seasons are stored. If the Season array has four
        // entries and the stored value holds four comma-separated keys, one "all seasons" label is
        // shown instead of the translated list.
        if (seasonList.length == getResources().getStringArray(R.array.Season).length) {
            seasonView.setText(getString(R.string.all_seasons));
        }
        else {
            seasonView.setText(Constants.getStringByKeyListString(getActivity(), mClosetItem.realmGet$season()));
        }

        TextView statusView = (TextView) v.findViewById(R.id.simple_image_status);
        statusView.setText(Constants.getStringByKey(getActivity(), mClosetItem.realmGet$status()));

        TextView sizeView = (TextView) v.findViewById(R.id.simple_image_size);
        sizeView.setText(mClosetItem.realmGet$size());

        TextView noteView = (TextView) v.findViewById(R.id.simple_image_note);
        if (mClosetItem.realmGet$note() == null || mClosetItem.realmGet$note().isEmpty()) {
            // GONE also removes the view's space from the layout, so an empty note leaves no blank
            // gap.
            noteView.setVisibility(View.GONE);
        } else {
            noteView.setText(mClosetItem.realmGet$note());
            noteView.setVisibility(View.VISIBLE);
        }

        LinearLayout shopLinkLayout = (LinearLayout) v.findViewById(R.id.simple_image_shop_link_layout);
        View shopLinkSeparator = v.findViewById(R.id.simple_image_shop_link_separator);
        TextView shopLinkTextView = (TextView) v.findViewById(R.id.simple_image_shop_link);
        // The whole link row and its separator are hidden together, so no orphan divider remains
        // when there is no link.
        if (mClosetItem.realmGet$shopLink() == null || mClosetItem.realmGet$shopLink().length() <= 0) {
            shopLinkLayout.setVisibility(View.GONE);
            shopLinkSeparator.setVisibility(View.GONE);
        }
        else {
            // The label shows fixed upper-cased text, not the link itself; the link is only read
            // when the label is tapped.
            shopLinkTextView.setText(getString(R.string.label_input_shop_link).toUpperCase());
            shopLinkTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast requires the host activity to be a TrackingActivity.
                    TrackingActivity activity = (TrackingActivity)getActivity();
                    activity.logEventWithString("Shop", "ClickLink", "URL", mClosetItem.realmGet$shopLink());
                    // The stored link is parsed as-is; a value with no scheme may not resolve to
                    // any activity, and the tap is then ignored.
                    Uri uri = Uri.parse(mClosetItem.realmGet$shopLink());
                    Intent shopLinkIntent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        // The catch keeps a link that no installed app can open from ending the
                        // activity.
                        startActivity(shopLinkIntent);
                    } catch (ActivityNotFoundException e) {
                        // No activity can handle this link.
                    }
                }
            });
        }

        return v;
    }

}
