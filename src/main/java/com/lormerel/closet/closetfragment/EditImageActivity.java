/*
 * Lets the user set the attributes of one closet item (category, colours, brand, seasons, price,
 * status, size and note) for an image, and then saves the item. onCreate fills the form with
 * defaults. It overwrites them from the stored item when a CLOSET_ID extra is given, and again
 * from a shop product when the PRODUCT_OBJECT JSON extra parses. Tapping a field opens a dialog,
 * and the on...DialogClick callbacks store the chosen key in an m-field and show its display text.
 * The finish menu item copies the m-fields into a ClosetItem. A new item is inserted only after
 * its image file is moved; an existing item is rewritten in place.
 */
package com.lormerel.closet.closetfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.lormerel.closet.Constants;
import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;
import com.lormerel.closet.data.ShopAPI;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.CustomizeItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class EditImageActivity extends TrackingActivity {
    /**
     * Id of the item being edited. Null means a new item is being created, which decides both how
     * onCreate fills the form and how the finish action saves.
     */
    private String mClosetId;
    /**
     * Path from the IMAGE_PATH extra. For a new item, this file is renamed to the item's own image
     * path when the item is saved.
     */
    private String mImagePath;
    /**
     * The saved values are these key strings, not the EditText texts, which show only display
     * text. Price and note are the exceptions: they are read back from their views on finish.
     */
    private String mCategory = "";
    private String mSubCategory = "";
    private String mColor = "";
    private String mBrand = "";
    private String mSeason = "";
    /**
     * Replaced on finish by parsing editPrice. It keeps its current value if that text is empty.
     */
    private double mPrice = 0.0;
    private String mStatus = "";
    private String mShopLink = "";
    private String mShopId = "";
    private String mSize = "";
    private EditText editCategory;
    private EditText editColor;
    private EditText editBrand;
    private EditText editSeason;
    private EditText editPrice;
    private EditText editStatus;
    private EditText editSize;
    private EditText editNote;
    /**
     * mSeasonOptions holds every key from the Season array. mSelectedSeasons starts as a copy of
     * it, so a new item defaults to all seasons.
     */
    private ArrayList<String> mSeasonOptions;
    private ArrayList<String> mSelectedSeasons;
    /**
     * Set only when the PRODUCT_OBJECT extra parses. Otherwise it stays null, and both the shop
     * prefill and the AddItemFromShop event are skipped.
     */
    private ShopAPI.ShopProduct mShopProduct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_edit_image);
        setTitle(R.string.title_edit_image);
        ImageView imageView = (ImageView) findViewById(R.id.edit_image_view);
        mImagePath = getIntent().getStringExtra("IMAGE_PATH");
        mClosetId = getIntent().getStringExtra("CLOSET_ID");

        String shopProductJsonString = getIntent().getStringExtra("PRODUCT_OBJECT");

        // JSON that fails to parse is ignored, leaving mShopProduct null.
        if (shopProductJsonString != null) {
            try {
                Gson gson = new Gson();
                mShopProduct = gson.fromJson(shopProductJsonString, ShopAPI.ShopProduct.class);
            } catch (Exception e) {
            }
        }

        // The image is shown only when both the view and the path exist; decodeFile reads the
        // whole file at full size.
        if (imageView != null && mImagePath != null) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(mImagePath));
        }

        editCategory = (EditText) findViewById(R.id.edit_category);
        editCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SelectCategoryDialogFragment().show(getFragmentManager(), "categoryDialog");
            }
        });
        editColor = (EditText) findViewById(R.id.edit_color);
        editColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectColorDialogFragment selectColorDialogFragment = new SelectColorDialogFragment();
                Bundle args = new Bundle();
                // The current comma-joined colour keys are passed under the colour label string as
                // the argument key.
                args.putString(getString(R.string.label_input_color), mColor);
                selectColorDialogFragment.setArguments(args);
                selectColorDialogFragment.show(getFragmentManager(), "colorDialog");
            }
        });
        editBrand = (EditText) findViewById(R.id.edit_brand);
        editBrand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputDialogFragment inputDialogFragment = new InputDialogFragment();
                Bundle args = new Bundle();
                // The brand label string is the argument key. InputDialogFragment checks which key
                // is present to choose brand mode, so the key must match exactly.
                args.putString(getString(R.string.label_input_brand), mBrand);
                inputDialogFragment.setArguments(args);
                inputDialogFragment.show(getFragmentManager(), "brandDialog");
            }
        });
        editSeason = (EditText) findViewById(R.id.edit_season);
        mSeasonOptions = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.Season)));
        mSelectedSeasons = new ArrayList<>(mSeasonOptions);
        editSeason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiDialogFragment multiDialogFragment = new MultiDialogFragment();
                Bundle args = new Bundle();
                // The current selection is passed as the starting checks, with
                // MultiDialogFragment.Category.Season as the title.
                args.putStringArrayList("OPTION_LIST", mSeasonOptions);
                args.putStringArrayList("SELECTED_LIST", mSelectedSeasons);
                args.putInt("TITLE", MultiDialogFragment.Category.Season);
                multiDialogFragment.setArguments(args);
                multiDialogFragment.show(getFragmentManager(), "seasonDialog");
            }
        });
        editPrice = (EditText) findViewById(R.id.edit_price);
        // Shows 0.0 until an existing item or a shop product overwrites it.
        editPrice.setText(Double.toString(mPrice));
        editStatus = (EditText) findViewById(R.id.edit_status);
        // New items default to status_available. It is displayed by the onStatusDialogClick call
        // after the existing-item load, which may already have replaced it.
        mStatus = "status_available";
        editStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new StatusDialog().show(getFragmentManager(), "statusDialog");
            }
        });

        editSize = (EditText) findViewById(R.id.edit_size);
        editSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputDialogFragment inputDialogFragment = new InputDialogFragment();
                Bundle args = new Bundle();
                // The size label string selects size mode in InputDialogFragment, just as the
                // brand label selects brand mode.
                args.putString(getString(R.string.label_input_size), mSize);
                inputDialogFragment.setArguments(args);
                inputDialogFragment.show(getFragmentManager(), "sizeDialog");
            }
        });
        editNote = (EditText) findViewById(R.id.edit_item_note);

        // For an existing item, the dialog callbacks are reused so that each m-field and its
        // display text are set together. Season and colour are stored as comma-joined keys and are
        // split back into lists here.
        if (mClosetId != null) {
            ClosetItem closetItem = ClosetItem.getItemById(mClosetId);
            // Only assigned here; the onSeasonDialogClick call after this block displays it. For
            // example, a stored "a,b" becomes the list [a, b].
            mSelectedSeasons = new ArrayList<>(Arrays.asList(TextUtils.split(closetItem.realmGet$season(), ",")));
            onCategoryDialogClick(closetItem.realmGet$category(), closetItem.realmGet$subcategory());
            onColorDialogClick(Arrays.asList(TextUtils.split(closetItem.realmGet$color(), ",")));
            onBrandDialogClick(closetItem.realmGet$brand());
            editPrice.setText(Double.toString(closetItem.realmGet$price()));
            onStatusDialogClick(closetItem.realmGet$status());
            onSizeDialogClick(closetItem.realmGet$size());
            editNote.setText(closetItem.realmGet$note());
            mShopLink = closetItem.realmGet$shopLink();
            mShopId = closetItem.realmGet$shopId();
        }
        // Runs for both new and existing items, so mSeason is always derived from
        // mSelectedSeasons. For a new item that is every season, which shows the all-seasons text.
        onSeasonDialogClick(mSelectedSeasons);
        onStatusDialogClick(mStatus);

        // Shop product values override anything set above. The category is kept only if it is a
        // key of the customized category map, and the subcategory only if it is listed under that
        // category. Otherwise they are blanked, so only known keys are stored. For example, a
        // known category with an unknown subcategory keeps the category and is shown without " -
        // ".
        if (mShopProduct != null) {
            String categoryName = mShopProduct.category;
            String subCategoryName = mShopProduct.subcategory;
            HashMap<String, List<String>> categoryMap = CustomizeItem.getCategoryMap();
            if (!categoryMap.containsKey(categoryName)) {
                categoryName = "";
                subCategoryName = "";
            } else {
                int index = (categoryMap.get(categoryName)).indexOf(subCategoryName);
                if (index < 0) {
                    subCategoryName = "";
                }
            }
            onCategoryDialogClick(categoryName, subCategoryName);

            onColorDialogClick(mShopProduct.colors);
            onBrandDialogClick(mShopProduct.brand);

            // A sale price of -1 means the product is not on sale
            float price = mShopProduct.salePrice == -1 ? mShopProduct.price : mShopProduct.salePrice;
            // The float is shown as text and parsed back as a double on finish. For example, 19.5
            // shows as "19.5".
            String stringPrice = Float.toString(price);
            editPrice.setText(stringPrice);
            // The shop link and id replace any values loaded from an existing item.
            mShopLink = mShopProduct.clickUrl;
            mShopId = mShopProduct.id;
        }
    }

    /**
     * Stores both keys and shows the category's display text. Also called from onCreate for loaded
     * and shop values, so the subcategory must not be null, because isEmpty is called on it.
     */
    public void onCategoryDialogClick(String category, String subCategory) {
        mCategory = category;
        mSubCategory = subCategory;
        String categoryStr = Constants.getStringByKey(this, mCategory);
        // With subcategory keys "x" and "" the text is just the display text of the category. With
        // a non-empty subcategory it becomes "<category> - <subcategory>".
        String categoryText = !mSubCategory.isEmpty() ? categoryStr + " - " + Constants.getStringByKey(this, mSubCategory) : categoryStr;
        editCategory.setText(categoryText);
    }

    /**
     * Joins the keys with commas, for example [a, b] becomes "a,b". This is the stored format that
     * onCreate splits again.
     */
    public void onColorDialogClick(List<String> colors) {
        mColor = TextUtils.join(",", colors);
        editColor.setText(Constants.getStringByKeyListString(this, mColor));
    }

    /**
     * Also the callback target of InputDialogFragment in brand mode. The typed text is stored as
     * is, with no trimming.
     */
    public void onBrandDialogClick(String brand) {
        mBrand = brand;
        editBrand.setText(brand);
    }

    /**
     * Also the callback target of InputDialogFragment in size mode. Like brand, the text is stored
     * untrimmed.
     */
    public void onSizeDialogClick(String size) {
        mSize = size;
        editSize.setText(size);
    }

    /**
     * Stores the comma-joined keys; an empty list gives "". When the list has as many entries as
     * the Season array, the all-seasons text is shown instead of the individual names. Only the
     * counts are compared.
     */
    public void onSeasonDialogClick(List<String> season) {
        mSeason = TextUtils.join(",", season);
        if (season.size() == getResources().getStringArray(R.array.Season).length) {
            editSeason.setText(getString(R.string.all_seasons));
        } else {
            editSeason.setText(Constants.getStringByKeyListString(this, mSeason));
        }
    }

    /**
     * Also the callback target of StatusDialog. The stored value is the key, and the view gets its
     * display text.
     */
    public void onStatusDialogClick(String status) {
        mStatus = status;
        String statusText = Constants.getStringByKey(this, mStatus);
        editStatus.setText(statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_image, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up button leaves without saving anything.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.edit_finish) {
            // An empty field keeps the previous mPrice, and text that does not parse becomes 0.
            // For example, "12.5" becomes 12.5 and "abc" becomes 0.
            String priceText = editPrice.getText().toString();
            if (!priceText.isEmpty()) {
                try {
                    mPrice = Double.parseDouble(priceText);
                } catch (NumberFormatException e) {
                    mPrice = 0;
                }
            }
            // An existing item is fetched again by id and every editable field is overwritten from
            // the form.
            ClosetItem item1 = mClosetId == null ? new ClosetItem() : ClosetItem.getItemById(mClosetId);
            item1.realmSet$category(mCategory);
            item1.realmSet$subcategory(mSubCategory);
            item1.realmSet$color(mColor);
            item1.realmSet$brand(mBrand);
            item1.realmSet$season(mSeason);
            item1.realmSet$status(mStatus);
            item1.realmSet$price(mPrice);
            item1.realmSet$shopLink(mShopLink);
            item1.realmSet$shopId(mShopId);
            item1.realmSet$size(mSize);
            item1.realmSet$note(editNote.getText().toString());
            // A new item gets a random UUID, a fresh WEBP image path and the current time. The
            // temporary image is then moved to the absolute form of that path.
            if (mClosetId == null) {
                item1.realmSet$closetId(UUID.randomUUID().toString());
                item1.realmSet$imagepath(Constants.getNewWEBPImagePath());
                item1.realmSet$addTime(new Date());
                File image = new File(mImagePath);
                File newFile = new File(Constants.getImageAbsolutePath(this, item1.realmGet$imagepath()));
                // The insert, the analytics events and RESULT_OK happen only when the rename
                // succeeds. Otherwise nothing is stored and the activity stays open.
                if (image.renameTo(newFile)) {
                    ClosetItem.insertItem(item1);
                    logEvent("Add", "AddItem");
                    if (mShopProduct != null) {
                        logEvent("Add", "AddItemFromShop");
                    }
                    Intent intent = new Intent();
                    intent.putExtra("CLOSET_ID", item1.realmGet$closetId());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                // Edits are saved through the same insertItem call, and no result is set.
                ClosetItem.insertItem(item1);
                finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists the customized status keys by their display texts. The tapped index picks the key at
     * the same position in statusList, so both lists must keep the same order. The choice is
     * passed to whichever of the two host activities shows the dialog; any other host gets
     * nothing.
     */
    public static class StatusDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            final List<String> statusList = CustomizeItem.getListByKey(CustomizeItem.CustomizeItemKey.STATUS_KEY);
            List<String> statusListString = Constants.getStringByKeyList(getActivity(), statusList);
            builder.setItems(statusListString.toArray(new String[statusListString.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (getActivity() instanceof EditImageActivity) {
                        ((EditImageActivity) getActivity()).onStatusDialogClick(statusList.get(which));
                    } else if (getActivity() instanceof BatchEditClosetActivity) {
                        ((BatchEditClosetActivity) getActivity()).onStatusDialogClick(statusList.get(which));
                    }
                }
            });
            return builder.create();
        }
    }
}
