/*
 * Pages through closet items passed as ids in the "CLOSET_ID_LIST" extra, opening at "POSITION",
 * with one SimpleClosetFragment per page. The menu acts on the item of the current page: add to
 * calendar, edit, crop, replace image, view or create looks, shuffle, and delete. A Realm change
 * listener reloads the items and makes the adapter rebuild every page, so changes made elsewhere
 * appear in the pager. Replacing an image goes through ReplaceImageDialog, which starts a gallery
 * pick or a camera capture for a result on this activity. onActivityResult then sends the chosen
 * image URI to CropImageActivity. The camera output URI is also saved in instance state, so it
 * survives recreation of the activity.
 */
package com.lormerel.closet.closetfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lormerel.closet.Constants;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;
import com.lormerel.closet.calendarfragment.MultiDatePickerDialogFragment;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.LookItem;
import com.lormerel.closet.lookbookfragment.AddLookBookActivity;
import com.lormerel.closet.lookbookfragment.ViewLookActivity;
import com.lormerel.closet.shuffleactivity.ShuffleRuleListActivity;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SimpleClosetViewPagerActivity extends TrackingActivity  {

    /**
     * These request codes are passed to startActivityForResult by ReplaceImageDialog and matched
     * again in onActivityResult.
     */
    public static final int RESULT_GALLERY = 1;
    public static final int RESULT_CAMERA = 2;

    /**
     * This list holds the items currently paged. It is refilled in place, and the pager adapter
     * reads it directly for count and content.
     */
    private List<ClosetItem> mClosetItemList = new ArrayList<>();
    private List<String> mClosetIdList;

    private ViewPager mPager;
    private SimpleClosetPagerAdapter mPagerAdapter;
    private Realm realm;
    private ReplaceImageDialog mReplaceImageDialog;
    /**
     * Holds the camera output URI restored from saved state. It is used when mReplaceImageDialog
     * is null, as it is after the activity is recreated.
     */
    private String mPendingPhotoUriPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is restored before anything else, so a camera result arriving right after
        // recreation can still find its output URI.
        if (savedInstanceState != null) {
            mPendingPhotoUriPath = savedInstanceState.getString("PHOTO_URI_PATH");
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_simple_closet_view_pager);
        setTitle(R.string.title_simple_image);

        mClosetIdList = getIntent().getStringArrayListExtra("CLOSET_ID_LIST");
        // Without an id list, only the layout and title are set up.
        if (mClosetIdList == null) {
            return;
        }

        loadClosetItems();

        int position = getIntent().getIntExtra("POSITION", 0);

        mPager = (ViewPager) findViewById(R.id.closet_image_view_pager);
        mPagerAdapter = new SimpleClosetPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // The start position is set after the adapter is attached, so it is applied against the
        // adapter's item count.
        mPager.setCurrentItem(position);

        // This Realm instance is held only so the change listener stays registered; it is closed
        // in onDestroy.
        realm = Realm.getDefaultInstance();

        final RealmChangeListener listener = new RealmChangeListener() {
            @Override
            public void onChange(Object o) {
                loadClosetItems();
                // Together with getItemPosition returning POSITION_NONE, this discards and
                // recreates every page, so removed or edited items show their current state.
                mPagerAdapter.notifyDataSetChanged();
            }
        };
        realm.addChangeListener(listener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A live dialog holds the newest URI. Otherwise the value restored in onCreate is saved
        // again, so it survives repeated recreation.
        String photoUriPath = mReplaceImageDialog != null
                ? mReplaceImageDialog.getCurrentPhotoUriPath() : mPendingPhotoUriPath;
        outState.putString("PHOTO_URI_PATH", photoUriPath);
    }

    @Override
    protected void onDestroy() {
        realm.close();
        super.onDestroy();
    }

    /**
     * The list is cleared and refilled rather than replaced, because the adapter reads this same
     * list object. Ids whose item no longer exists are skipped, so five ids with one deleted item
     * give four pages, and the later positions shift down by one.
     */
    private void loadClosetItems() {
        mClosetItemList.clear();
        for (String closetId : mClosetIdList) {
            ClosetItem closetItem = ClosetItem.getItemById(closetId);
            if (closetItem != null) {
                mClosetItemList.add(closetItem);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_simple_closet, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After a deletion the current page index can equal or exceed the list size. In that case
        // only Up is handled, and no item is looked up.
        int position = mPager.getCurrentItem();
        if (position >= mClosetItemList.size()) {
            // The pager position may point past the end of a shrunken item list.
            if (item.getItemId() == android.R.id.home) {
                finish();
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        final ClosetItem currentClosetItem = mClosetItemList.get(position);

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.simple_image_action_add_to_calendar:
                MultiDatePickerDialogFragment multiDatePickerDialogFragment = new MultiDatePickerDialogFragment();
                Bundle arguments = new Bundle();
                // The date picker receives only the item id and loads the item itself.
                arguments.putString("CLOSET_ID", currentClosetItem.realmGet$closetId());
                multiDatePickerDialogFragment.setArguments(arguments);
                multiDatePickerDialogFragment.show(getSupportFragmentManager(), "datePicker");
                return true;

            case R.id.simple_image_action_edit:
                Intent intent = new Intent(this, EditImageActivity.class);
                // Edit receives an absolute file path, while crop below receives the same image as
                // a URI string.
                intent.putExtra("IMAGE_PATH", Constants.getImageAbsolutePath(this, currentClosetItem.realmGet$imagepath()));
                intent.putExtra("CLOSET_ID", currentClosetItem.realmGet$closetId());
                startActivity(intent);
                return true;

            case R.id.simple_image_action_crop:
                startCropImageActivity(Constants.getImageUri(this, currentClosetItem.realmGet$imagepath()), currentClosetItem);
                return true;

            case R.id.simple_image_action_replace_image:
                replaceImage();
                return true;

            case R.id.simple_image_action_view_look:
                Intent viewlookIntent = new Intent(this, ViewLookActivity.class);
                // Collects the ids of every look that contains this item, and opens
                // ViewLookActivity on them.
                List<LookItem> simpleLookItemList = LookItem.getLookItemWithClosetId(currentClosetItem.realmGet$closetId());
                ArrayList<String> joinLookIdList = new ArrayList<>();
                for(LookItem item1: simpleLookItemList) {
                    joinLookIdList.add(item1.realmGet$lookId());
                }
                viewlookIntent.putStringArrayListExtra("LOOK_ID_LIST", joinLookIdList);
                startActivity(viewlookIntent);
                return true;

            case R.id.simple_image_action_shuffle_look:
                Intent shuffleIntent = new Intent(this, ShuffleRuleListActivity.class);
                shuffleIntent.putExtra("CLOSET_ID", currentClosetItem.realmGet$closetId());
                startActivity(shuffleIntent);
                return true;

            case R.id.simple_image_action_create_look:
                Intent createIntent = new Intent(this, AddLookBookActivity.class);
                createIntent.putExtra("CLOSET_ID", currentClosetItem.realmGet$closetId());
                startActivity(createIntent);
                return true;

            case R.id.simple_image_action_delete:
                deleteItem(currentClosetItem);
                return true;

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        int position = mPager.getCurrentItem();
        final ClosetItem currentClosetItem = mClosetItemList.get(position);

        // A cancelled gallery pick or camera capture ends here without starting a crop.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case RESULT_GALLERY:
                if (data != null) {
                    // The picked content URI is passed on as a string, in the same form as the
                    // camera URI.
                    startCropImageActivity(data.getData().toString(), currentClosetItem);
                }
                break;

            case RESULT_CAMERA:
                // The camera result carries no data, so the output URI is read back from the
                // dialog that created it, or from the saved state after recreation.
                {
                    String imageUriPath = mReplaceImageDialog != null
                            ? mReplaceImageDialog.getCurrentPhotoUriPath() : mPendingPhotoUriPath;
                    // The URI is null if the camera file could not be created or no value was
                    // saved, and then no crop is started.
                    if (imageUriPath != null) {
                        startCropImageActivity(imageUriPath, currentClosetItem);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Crop, gallery and camera paths all end here. CropImageActivity gets the image location as a
     * string, plus the id of the item being changed.
     */
    private void startCropImageActivity(String imageUri, ClosetItem currentClosetItem) {
        Intent intent = new Intent(this, CropImageActivity.class);
        intent.putExtra("IMAGE_PATH", imageUri);
        intent.putExtra("CLOSET_ID", currentClosetItem.realmGet$closetId());
        startActivity(intent);
    }

    /**
     * The confirmation depends on whether any look uses the item: with none, a plain delete or
     * cancel dialog is shown. Otherwise the user can view the looks, delete anyway, or dismiss.
     */
    public void deleteItem(final ClosetItem closetItem) {
        final List<LookItem> lookItemList = LookItem.getLookItemWithClosetId(closetItem.realmGet$closetId());

        if (lookItemList.size() == 0) {
            new MaterialDialog.Builder(this)
                    .content(R.string.alert_delete)
                    .contentColor(Color.BLACK)
                    .positiveText(R.string.delete_positive_button)
                    .negativeText(R.string.delete_negative_button)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            deleteClosetItem(materialDialog, closetItem);
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            materialDialog.dismiss();
                        }
                    })
                    .show();
        } else {
            new MaterialDialog.Builder(this)
                    .content("\n" + String.format(getResources().getString(R.string.alert_delete_item_in_use), lookItemList.size()))
                    .contentColor(Color.BLACK)
                    .items(R.array.delete_closet_options)
                    .itemsColor(Color.BLACK)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            // The indices follow the order of R.array.delete_closet_options: 0
                            // opens the looks, 1 deletes, and any other choice closes the dialog.
                            if (which == 0) {
                                Intent intent = new Intent(SimpleClosetViewPagerActivity.this, ViewLookActivity.class);
                                ArrayList<String> joinLookIdList = new ArrayList<>();
                                for(LookItem item1 : lookItemList) {
                                    joinLookIdList.add(item1.realmGet$lookId());
                                }
                                intent.putStringArrayListExtra("LOOK_ID_LIST", joinLookIdList);
                                startActivity(intent);
                            } else if (which == 1) {
                                deleteClosetItem(dialog, closetItem);
                            } else {
                                dialog.dismiss();
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * The image file is removed before the database record, then the dialog is closed. The file
     * path must be read before deleteItemById runs.
     */
    public void deleteClosetItem(MaterialDialog dialog, ClosetItem closetItem) {
        String imagePath = Constants.getImageAbsolutePath(this, closetItem.realmGet$imagepath());
        File file = new File(imagePath);
        // The boolean result of delete is ignored, so a missing file does not stop the record from
        // being removed.
        file.delete();
        ClosetItem.deleteItemById(closetItem.realmGet$closetId());
        dialog.dismiss();

        // The list is reloaded here so the size check below sees the deletion. When the last item
        // is gone the activity finishes instead of showing an empty pager.
        loadClosetItems();
        if (mClosetItemList.size() == 0) {
            finish();
        }
    }

    /**
     * The dialog reference is kept so onActivityResult and onSaveInstanceState can read the camera
     * output URI it creates.
     */
    public void replaceImage() {
        mReplaceImageDialog = new ReplaceImageDialog();
        // ReplaceImageDialog extends the framework DialogFragment, so it needs the framework
        // fragment manager, not the support one.
        mReplaceImageDialog.show(getFragmentManager(), "ReplaceImageDialog");
    }

    /**
     * The class is static, so the framework can recreate it without an enclosing activity
     * instance.
     */
    public static class ReplaceImageDialog extends DialogFragment {
        /**
         * Set only when a camera output file and its content URI were created; it stays null for
         * gallery picks.
         */
        private String mCurrentPhotoUriPath;

        public String getCurrentPhotoUriPath() {
            return mCurrentPhotoUriPath;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The array to generate dialog list.
            final String[] options = {getString(R.string.add_from_gallery), getString(R.string.add_from_camera)};

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Index 0 is the gallery and index 1 is the camera, matching the order of the
                    // options array.
                    if (which == 0) {
                        // From gallery
                        if (MainActivity.Companion.hasStorePermission(getActivity())) {
                            Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            // The request is started on the activity, not the fragment, so the
                            // result reaches the activity's onActivityResult under RESULT_GALLERY.
                            getActivity().startActivityForResult(i, RESULT_GALLERY);
                        }
                        else {
                            MainActivity.Companion.alertPermission(getActivity());
                        }
                    } else if (which == 1) {
                        // From camera
                        if (MainActivity.Companion.hasStorePermission(getActivity())) {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Ensure that there's a camera activity to handle the intent
                            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                                // Create the File where the photo should go
                                File photoFile = null;
                                Uri photoURI = null;
                                try {
                                    File directory = getActivity().getCacheDir();
                                    // The temporary file goes in the app cache directory, with its
                                    // prefix taken from Constants.getNewWEBPImagePath.
                                    // createTempFile throws if the prefix is shorter than three
                                    // characters, and that is caught below.
                                    photoFile = File.createTempFile(Constants.getNewWEBPImagePath(), "", directory);
                                    // FileProvider gives a content URI under the authority
                                    // packageName + ".provider". That authority must match a
                                    // provider declared by the app, or getUriForFile throws.
                                    photoURI = FileProvider.getUriForFile(getActivity(),
                                            getActivity().getApplicationContext().getPackageName() + ".provider",
                                            photoFile);
                                    // The URI is stored as a string so it can later be handed to
                                    // the crop activity or saved in instance state.
                                    mCurrentPhotoUriPath = photoURI.toString();
                                } catch (Exception ex) {
                                    Log.e(getClass().getSimpleName(), "Exception when add from camera photo: " + ex.getMessage());
                                }

                                // Continue only if the File was successfully created
                                if (photoFile != null && photoURI != null) {
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        // On API 21 and above, the camera app is given read access
                                        // to the content URI.
                                        takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    }
                                    // Like the gallery request, this result goes to the activity
                                    // under RESULT_CAMERA.
                                    getActivity().startActivityForResult(takePictureIntent, RESULT_CAMERA);
                                }
                            }
                        }
                        else {
                            MainActivity.Companion.alertPermission(getActivity());
                        }
                    }
                }
            });
            return builder.create();
        }
    }

    /**
     * Reads the enclosing activity's mClosetItemList directly, so reloading that list and calling
     * notifyDataSetChanged is enough to update the pages.
     */
    private class SimpleClosetPagerAdapter extends FragmentStatePagerAdapter {
        public SimpleClosetPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // A new fragment is built for each position, carrying only the item id; the fragment
            // loads the item itself.
            Fragment fragment = new SimpleClosetFragment();
            Bundle arguments = new Bundle();
            arguments.putString("CLOSET_ID", mClosetItemList.get(i).realmGet$closetId());
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public int getCount() {
            return mClosetItemList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every fragment makes notifyDataSetChanged drop and
            // rebuild all pages, instead of keeping fragments for items that may be gone.
            return POSITION_NONE;
        }
        
    }
}
