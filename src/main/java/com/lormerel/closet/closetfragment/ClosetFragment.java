/*
 * Shows the closet items as a grid filled from a filtered Realm query, and lets the user add items
 * from one gallery image, several gallery images, the camera or the shop screen, each launched for
 * a result. A single image goes on to a crop screen, several images go to a batch edit screen, and
 * filter parameters returned by the refine screen reload the grid. A Realm change listener reloads
 * the list after every committed change, so edits made on other screens appear without extra
 * calls. A select mode, kept in step with the adapter, swaps the toolbar menu and enables bulk
 * delete and batch edit; onBackPressed leaves that mode first.
 */
package com.lormerel.closet.closetfragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.lormerel.closet.Constants;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.ClosetParams;
import com.lormerel.closet.database.LookItem;
import com.lormerel.closet.lookbookfragment.ViewLookActivity;
import com.lormerel.closet.shopv2.ShopV2Activity;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

public class ClosetFragment extends Fragment {
    private List<ClosetItem> mClosetItemList;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ClosetImageRecyclerViewAdapter mAdapter;
    private Toolbar mToolbar;
    /**
     * Public so callers can read it; it is only changed through setSelectMode, which also swaps
     * the menu and the adapter's own select flag.
     */
    public Boolean mSelectMode = false;
    private FrameLayout mFABHintView;
    private Realm realm;
    /**
     * Content URI string of the temp file handed to the camera; the RESULT_CAMERA branch reads the
     * photo location from here rather than from the returned intent.
     */
    private String mCurrentPhotoUriPath;
    private View mView;
    /**
     * Current filter: it starts as ClosetParams(true), is sent to the refine screen as its
     * toString form, and is rebuilt from the string that screen returns.
     */
    private ClosetParams mClosetParams;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, so they must
     * stay distinct from each other.
     */
    public static final int RESULT_GALLERY = 0;
    public static final int RESULT_CAMERA = 1;
    public static final int RESULT_CLOSET_REFINE_ACTIVITY = 2;
    public static final int RESULT_SIMPLE_CLOSET_ACTIVITY = 3;
    public static final int RESULT_CROP = 4;
    public static final int RESULT_SHOP = 5;
    public static final int RESULT_BATCH_EDIT = 6;
    public static final int RESULT_MULTI_GALLERY = 7;

    public static final int RESULT_BATCH_ADD = 8;

    /**
     * Column count for the grid, read from Constants each time the view is created.
     */
    private int mGridSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Set up closet page
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_closet, container, false);
        mToolbar = (Toolbar) mView.findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.closet);

        mFABHintView = (FrameLayout) mView.findViewById(R.id.hint_view);

        mGridSize = Constants.getGridSize(getActivity());

        // getting the recycler view from xml
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.closet_recycler_view);
        // Cell size does not depend on content, so RecyclerView can skip re-measuring itself when
        // the list changes.
        mRecyclerView.setHasFixedSize(true);

        // set layout manager
        mLayoutManager = new GridLayoutManager(getActivity(), mGridSize);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // set adapter
        mClosetParams = new ClosetParams(true);
        // This must run before setAdapter, because the first call is what creates mAdapter; it
        // also toggles mFABHintView, which is why the hint view is looked up earlier.
        loadClosetItems();
        mRecyclerView.setAdapter(mAdapter);

        // add clothes from gallery
        FloatingActionButton addFromGallery = (FloatingActionButton) mView.findViewById(R.id.add_from_gallery);
        addFromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without storage permission nothing is launched and the user sees the permission
                // alert instead; the same check guards the multi-pick and camera buttons.
                if (MainActivity.Companion.hasStorePermission(getActivity())) {
                    Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(pickIntent, RESULT_GALLERY);
                } else {
                    MainActivity.Companion.alertPermission(getActivity());
                }
            }
        });

        // add multiple items from gallery
        FloatingActionButton addMultiFromGallery = (FloatingActionButton) mView.findViewById(R.id.add_multi_from_gallery);
        addMultiFromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.Companion.hasStorePermission(getActivity())) {
                    Intent intent = new Intent(getActivity(), MultiImageSelectorActivity.class);
                    intent.putExtra("show_camera", false);
                    // The picker allows up to nine images and hides its own camera tile; its
                    // result arrives as RESULT_MULTI_GALLERY.
                    intent.putExtra("max_select_count", 9);
                    intent.putExtra("select_count_mode", 1);
                    startActivityForResult(intent, RESULT_MULTI_GALLERY);
                } else {
                    MainActivity.Companion.alertPermission(getActivity());
                }
            }
        });

        FloatingActionButton addFromCamera = (FloatingActionButton) mView.findViewById(R.id.add_from_camera);
        addFromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.Companion.hasStorePermission(getActivity())) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // Continue only if some installed app can handle image capture; otherwise the
                    // click does nothing.
                    if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        Uri photoURI = null;
                        try {
                            // The temp file goes in the app cache directory, named from
                            // Constants.getNewWEBPImagePath(); an empty suffix means
                            // createTempFile adds no extension after its random digits.
                            File storageDir = getActivity().getCacheDir();
                            File photoFile = File.createTempFile(
                                    Constants.getNewWEBPImagePath(),
                                    "", /* suffix */
                                    storageDir      /* directory */
                            );

                            // The camera app writes through this content URI, so a FileProvider
                            // with the authority packageName + ".provider" has to cover the cache
                            // directory.
                            photoURI = FileProvider.getUriForFile(getActivity(),
                                    getActivity().getApplicationContext().getPackageName() + ".provider",
                                    photoFile);
                            mCurrentPhotoUriPath = photoURI.toString();

                        } catch (Exception ex) {
                            Log.e(getClass().getSimpleName(), "Exception when add from camera photo: " + ex.getMessage());
                        }

                        if (photoURI != null) {
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            // On Lollipop and later the camera app is granted read access to the
                            // URI through the intent flag.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }

                            startActivityForResult(takePictureIntent, RESULT_CAMERA);
                        }
                    }

                } else {
                    MainActivity.Companion.alertPermission(getActivity());
                }
            }
        });


        // Open up shopping bag activity
        FloatingActionButton addFromShop = (FloatingActionButton) mView.findViewById(R.id.add_from_shop);
        addFromShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ShopV2Activity.class);

                startActivityForResult(intent, RESULT_SHOP);
            }
        });

        // Starts in normal mode: this inflates the normal menu and wires menu clicks, and it needs
        // mAdapter, which loadClosetItems created above.
        setSelectMode(false);

        // This instance stays open for the life of the view and is closed in onDestroyView.
        realm = Realm.getDefaultInstance();
        // The listener is on the whole Realm, so any committed change anywhere reruns the filter
        // query and pushes the new list into the adapter.
        RealmChangeListener realmListener = new RealmChangeListener() {
            @Override
            public void onChange(Object element) {
                loadClosetItems();
            }
        };
        realm.addChangeListener(realmListener);

        return mView;
    }

    @Override
    public void onDestroyView() {
        realm.close();
        super.onDestroyView();
    }

    /**
     * Runs the query for the current mClosetParams; the first call creates the adapter and later
     * calls swap its list, and an empty result shows the add hint.
     */
    private void loadClosetItems() {
        mClosetItemList = ClosetItem.filterItems(mClosetParams);

        // Show hint if closet has no items
        mFABHintView.setVisibility(mClosetItemList.size() == 0 ? View.VISIBLE : View.GONE);

        if (mAdapter == null) {
            mAdapter = new ClosetImageRecyclerViewAdapter(getActivity(), mClosetItemList);
        } else {
            mAdapter.setItems(mClosetItemList);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        } else {
            switch (requestCode) {
                case RESULT_GALLERY:
                    if (data != null) {
                        // The picked image's URI string goes straight to the crop screen.
                        startCropImageActivity(data.getData().toString());
                    }
                    break;
                case RESULT_CAMERA:
                    // The photo was written to the URI saved when the camera was launched, so that
                    // string is what gets cropped.
                    if (mCurrentPhotoUriPath != null) {
                        startCropImageActivity(mCurrentPhotoUriPath);
                    }
                    break;
                case RESULT_MULTI_GALLERY:
                    if (data != null) {
                        // The multi-image picker returns its paths under "select_result", and they
                        // are forwarded as IMAGE_PATH_LIST for adding in one batch.
                        ArrayList<String> pictureList = data.getStringArrayListExtra("select_result");
                        Intent batchAddIntent = new Intent(getActivity(), BatchEditClosetActivity.class);
                        batchAddIntent.putStringArrayListExtra("IMAGE_PATH_LIST", pictureList);
                        startActivityForResult(batchAddIntent, RESULT_BATCH_ADD);
                    }
                    break;
                case RESULT_CLOSET_REFINE_ACTIVITY:
                    if (data != null) {
                        String closetParams = data.getStringExtra("CLOSET_PARAMS");
                        // The refine screen returns the filter in serialized form; rebuilding it
                        // and reloading applies the new filter to the grid.
                        mClosetParams = new ClosetParams(closetParams);
                        loadClosetItems();
                    }
                    break;
                case RESULT_SHOP:
                    break;
                case RESULT_BATCH_EDIT:
                    // After a batch edit the fragment leaves select mode; the item list itself is
                    // refreshed by the Realm listener.
                    this.onBackPressed();
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Opens the crop screen with the URI string under IMAGE_PATH, for RESULT_CROP; the switch
     * above has no case for that code, so its result reaches the default branch.
     */
    private void startCropImageActivity(String imageUriPath) {
        Intent cropIntent = new Intent(getActivity(), CropImageActivity.class);
        cropIntent.putExtra("IMAGE_PATH", imageUriPath);
        startActivityForResult(cropIntent, RESULT_CROP);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.closet_fragment_refine:
                // refine filter
                Intent refineIntent = new Intent(getActivity(), ClosetRefineActivity.class);
                refineIntent.putExtra("CLOSET_PARAMS", mClosetParams.toString());
                startActivityForResult(refineIntent, RESULT_CLOSET_REFINE_ACTIVITY);
                return true;
            case R.id.closet_fragment_select:
                // setSelectMode swaps in the selection menu and empties the adapter's selection,
                // and the title then shows zero selected out of the current total.
                setSelectMode(true);
                mAdapter.enableSelectMode();
                mAdapter.updateTitle();
                return true;
            case R.id.closet_fragment_select_all:
                // Selects every item currently shown, which under an active filter is only the
                // filtered list.
                mAdapter.selectAll();
                return true;
            case R.id.closet_fragment_select_delete: {
                // This is the adapter's live selection list, passed on to the delete flow.
                final List<ClosetItem> itemList = mAdapter.getSelectedItems();
                if (itemList.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.alert_select_one,
                            Toast.LENGTH_SHORT).show();
                } else {
                    deleteMultiItems(itemList);
                }
                return true;
            }
            case R.id.closet_fragment_select_edit: {
                List<ClosetItem> itemList = mAdapter.getSelectedItems();
                ArrayList<String> closetIds = new ArrayList<>();

                // Only ids are passed to the batch editor, which gets the items again by id.
                for (ClosetItem ci : itemList) closetIds.add(ci.realmGet$closetId());
                if (closetIds.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.alert_select_one,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Intent editIntent = new Intent(getActivity(), BatchEditClosetActivity.class);
                    editIntent.putStringArrayListExtra("CLOSET_ID_LIST", closetIds);
                    startActivityForResult(editIntent, RESULT_BATCH_EDIT);
                }
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }

    }


    /**
     * Finds the looks that use any of the selected items. If none do, a dialog showing the item
     * count asks for confirmation; if some do, a list dialog offers to view those looks, delete
     * anyway, or cancel. Either delete path removes the items and then leaves select mode through
     * onBackPressed.
     */
    public void deleteMultiItems(final List<ClosetItem> itemList) {
        // prepare to delete multiple items
        // check for lookbook usage
        List<String> closetIds = new ArrayList<>();

        for (ClosetItem item : itemList) closetIds.add(item.realmGet$closetId());
        final List<LookItem> lookItems = LookItem.getLookItemWithClosetIds(closetIds);

        // not found in lookbook
        if (lookItems.size() == 0) {
            new MaterialDialog.Builder(getActivity())
                    .content(String.format(getString(R.string.alert_delete_item_count),
                            itemList.size()))
                    .contentColor(Color.BLACK)
                    .positiveText(R.string.delete_positive_button)
                    .negativeText(R.string.delete_negative_button)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            deleteClosetItemList(itemList);
                            dialog.dismiss();
                            ClosetFragment.this.onBackPressed();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            // found in lookbook
            new MaterialDialog.Builder(getActivity())
                    .content("\n" + String.format(getResources().getString(R.string.alert_delete_item_in_use),
                            lookItems.size()))
                    .contentColor(Color.BLACK)
                    .items(R.array.delete_closet_options)
                    .itemsColor(Color.BLACK)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                            // Position 0 opens the looks without dismissing the dialog, so the
                            // same choice is still there when the user comes back.
                            if (position == 0) {
                                // view lookbook items
                                ArrayList<String> lookIds = new ArrayList<>();
                                for (LookItem lookItem : lookItems) lookIds.add(lookItem.realmGet$lookId());
                                Intent lookIntent = new Intent(getActivity(), ViewLookActivity.class);
                                lookIntent.putStringArrayListExtra("LOOK_ID_LIST", lookIds);
                                startActivity(lookIntent);
                            } else if (position == 1) {
                                // remove from closet
                                deleteClosetItemList(itemList);
                                dialog.dismiss();
                                ClosetFragment.this.onBackPressed();
                            } else {
                                dialog.dismiss();
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * For each item, deletes the image file resolved from its stored path and then removes the
     * Realm row by id; the boolean from File.delete is ignored, so a missing file does not stop
     * the row removal. The path and id are read before deleteItemById, because that call removes
     * the row backing the item.
     */
    public void deleteClosetItemList(List<ClosetItem> itemList) {
        for (ClosetItem item : itemList) {

            String nameImagePath = item.realmGet$imagepath();
            String absPath = Constants.getImageAbsolutePath(getActivity(), nameImagePath);
            File image = new File(absPath);
            image.delete();

            String id = item.realmGet$closetId();

            ClosetItem.deleteItemById(id);
        }
    }

    /**
     * Clears the toolbar menu, inflates the menu for the new mode and sets the adapter's mode,
     * which always resets its selection to empty; mAdapter must already exist. Menu clicks are
     * routed to onOptionsItemSelected.
     */
    public void setSelectMode(boolean select) {
        mSelectMode = select;
        mToolbar.getMenu().clear();

        if (select) {
            mToolbar.inflateMenu(R.menu.closet_fragment_select);
            mAdapter.enableSelectMode();
        } else {
            mToolbar.inflateMenu(R.menu.closet_fragment);
            mAdapter.disableSelectMode();
        }

        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });
    }

    public void setToolbarTitle(String title) {
        mToolbar.setTitle(title);
    }

    /**
     * Returns true when the press was used to leave select mode and false when the caller should
     * handle back as usual; internal callers ignore the return value.
     */
    public boolean onBackPressed() {
        if (mSelectMode) {
            setSelectMode(false);
            return true;
        } else {
            return false;
        }
    }

}
