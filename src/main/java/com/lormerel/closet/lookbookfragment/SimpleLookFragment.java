/*
 * Shows a single look: it loads the look named by the "LOOK_ID" argument, draws its image at
 * screen width with tag markers over it, and fills in its occasions, seasons and note. Tag markers
 * come from extractTagModelFromLookItem, which turns the look's stored children into TagModel
 * points and names, and TagImageView draws them on the bitmap. Tapping the image calls flipTag on
 * the view. The caller must supply "LOOK_ID" in the arguments before the view is created, as
 * SimpleLookPagerAdapter does.
 */
package com.lormerel.closet.lookbookfragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormerel.closet.Constants;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.CombineLookChildItem;
import com.lormerel.closet.database.CustomizeItem;
import com.lormerel.closet.database.LookItem;
import com.lormerel.closet.database.TagLookChildItem;

import java.util.ArrayList;
import java.util.List;

public class SimpleLookFragment extends Fragment {
    private String mLookId;
    private LookItem mLookItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_simple_look, container, false);
        // The id is read again on every view creation, so a recreated view always reflects the
        // current database record for this look.
        mLookId = getArguments().getString("LOOK_ID");
        mLookItem = LookItem.getItemById(mLookId);

        //Look Image
        final TagImageView imageView = (TagImageView)v.findViewById(R.id.simple_look_image_view);
        Bitmap bitmap = BitmapFactory.decodeFile(Constants.getImageAbsolutePath(getActivity(), mLookItem.realmGet$imagepath()));

        // The image is as wide as the view minus a 20dp margin on each side, and its height keeps
        // the bitmap's aspect ratio. For example, if 20dp converts to 60px and the view is 1080px
        // wide, the width is 960, and a 2000x3000 bitmap gets a height of 3000*960/2000 = 1440.
        // Multiplying before dividing keeps the integer division from losing precision.
        int imageWidth = MainActivity.getViewWidth() - TagImageViewKt.convertDpToPx(getActivity(), 20) * 2;
        int imageHeight = bitmap.getHeight() * imageWidth / bitmap.getWidth();
        imageView.setImageBitmap(bitmap, extractTagModelFromLookItem(getContext(), mLookItem), imageWidth, imageHeight);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Reverse
                imageView.flipTag();
            }
        });

        //Occasions
        TextView occasionsView = (TextView)v.findViewById(R.id.simple_look_occasions);
        // Occasions are stored as a comma-separated key string, so the key count is compared with
        // the number of defined occasions to decide whether to show the single "all occasions"
        // label. An empty string splits into zero entries, so it only matches when no occasions
        // are defined.
        String[] occasions = TextUtils.split(mLookItem.realmGet$occasion(), ",");
        if (occasions.length == CustomizeItem.getListByKey(CustomizeItem.CustomizeItemKey.OCCASION_KEY).size()){
            occasionsView.setText(getString(R.string.all_occasions));
        }else {
            occasionsView.setText(Constants.getStringByKeyListString(getActivity(), mLookItem.realmGet$occasion()));
        }

        //Seasons
        TextView seasonsView = (TextView)v.findViewById(R.id.simple_look_seasons);
        String[] seasons = TextUtils.split(mLookItem.realmGet$season(), ",");
        // Works the same way as the occasions check, except that the full set comes from the fixed
        // Season string array rather than from customizable items.
        if(seasons.length == getResources().getStringArray(R.array.Season).length) {
            seasonsView.setText(getString(R.string.all_seasons));
        }else {
            seasonsView.setText(Constants.getStringByKeyListString(getActivity(), mLookItem.realmGet$season()));
        }

        //Note
        TextView noteView = (TextView)v.findViewById(R.id.simple_look_note);
        // GONE, not INVISIBLE, so a look without a note leaves no empty gap in the layout.
        if(mLookItem.realmGet$note() != null && !mLookItem.realmGet$note().isEmpty()) {
            noteView.setText(mLookItem.realmGet$note());
            noteView.setVisibility(View.VISIBLE);
        }else {
            noteView.setVisibility(View.GONE);
        }

        return v;

    }

    /**
     * Builds one TagModel per child item. Combine looks place each tag at the centre of the
     * child's image as drawn, and tag looks use the stored left/top point directly. Any other look type
     * returns an empty list. The method is static and needs a Context only to read the fallback
     * name string.
     */
    public static ArrayList<TagModel> extractTagModelFromLookItem(Context context, LookItem lookItem){
        ArrayList<TagModel> tagModels = new ArrayList<>();

        if(lookItem.realmGet$type() == LookItem.COMBINE_TYPE){
            // Copies the map's values into a list, so tags come out in whatever order the map
            // iterates its values.
            ArrayList<CombineLookChildItem> combineChilds = new ArrayList<CombineLookChildItem>(lookItem.getCombineChildItems().values());
            for(CombineLookChildItem combineChild : combineChilds){
                TagModel tagModel = new TagModel();
                // The centre is the corner (left, top) plus the half size turned as toMatrix turns
                // it (by -rotate); a flip mirrors the child in place, so the centre stays put.
                double angle = Math.toRadians(-combineChild.rotate);
                //get x
                tagModel.setX(combineChild.left + combineChild.width / 2 * Math.cos(angle) - combineChild.height / 2 * Math.sin(angle));
                //get y
                tagModel.setY(combineChild.top + combineChild.width / 2 * Math.sin(angle) + combineChild.height / 2 * Math.cos(angle));
                //set closetId
                tagModel.setClosetId(combineChild.closetId);
                // The name is set only if the closet item still exists, and an empty brand falls
                // back to the check_used_item string. If the item has been removed, the tag keeps
                // its closetId but gets no name.
                ClosetItem closetItem = ClosetItem.getItemById(combineChild.closetId);
                if(closetItem != null) {
                    String closetName = closetItem.realmGet$brand();
                    if(closetName.isEmpty()){
                        closetName = context.getString(R.string.check_used_item);
                    }
                    tagModel.setName(closetName);
                }
                tagModels.add(tagModel);
            }
        }else if(lookItem.realmGet$type() == LookItem.TAG_TYPE){
            List<TagLookChildItem> tagChilds = lookItem.getTagChildItems();
            for(TagLookChildItem tagChild : tagChilds){
                TagModel tagModel = new TagModel();
                tagModel.setX(tagChild.left);
                tagModel.setY(tagChild.top);
                tagModel.setClosetId(tagChild.closetId);
                // The product id is copied whether or not a closet id or text is present.
                tagModel.setProductId(tagChild.productId);
                // A closet id takes precedence over free text. A tag with neither still gets a
                // marker, but without a name.
                if(tagChild.closetId != null){
                    ClosetItem closetItem = ClosetItem.getItemById(tagChild.closetId);
                    if(closetItem != null) {
                        String closetName = closetItem.realmGet$brand();
                        if (closetName.isEmpty()) {
                            closetName = context.getString(R.string.check_used_item);
                        }
                        tagModel.setName(closetName);
                    }
                }else if(tagChild.text != null){
                    tagModel.setName(tagChild.text);
                }
                tagModels.add(tagModel);
            }
        }

        return tagModels;
    }
}
