/*
 * Pages through a fixed list of looks given as "LOOK_ID_LIST" in the intent, opening at
 * "POSITION". mLookItemList holds the looks that still exist and is rebuilt from the database both
 * at start and whenever the Realm changes. The pager adapter reads that same list, and because it
 * reports every page as changed, notifyDataSetChanged rebuilds every page. The options menu acts
 * on the look on the current page: it can open it for re-creation, editing, cloning, calendar
 * assignment, sharing or posting, or delete it after a confirmation dialog. The Realm instance is
 * opened in onCreate only to register the change listener, and it is closed in onDestroy.
 */
package com.lormerel.closet.lookbookfragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.lormerel.closet.Constants;
import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;
import com.lormerel.closet.calendarfragment.MultiDatePickerDialogFragment;
import com.lormerel.closet.database.LookItem;
import com.lormerel.closet.social.PostComposerActivity;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SimpleLookViewPagerActivity extends TrackingActivity {
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private List<String> mLookIdList;
    public List<LookItem> mLookItemList = new ArrayList<>();

    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            //Theme for overflow menu
            getSupportActionBar().getThemedContext().setTheme(R.style.AppTheme_PostMenu);
        }
        setContentView(R.layout.activity_simple_look_view_pager);
        setTitle(R.string.title_simple_look);

        // Without the id list, onCreate returns before the pager and Realm are set up, so the
        // screen stays empty.
        mLookIdList = getIntent().getStringArrayListExtra("LOOK_ID_LIST");
        if(mLookIdList == null)
            return;

        // Must run before the adapter is attached, so that getCount reports the loaded looks for
        // the first layout.
        loadLookItems();

        int position = getIntent().getIntExtra("POSITION", 0);

        mPager = (ViewPager)findViewById(R.id.look_image_view_pager);
        mPagerAdapter = new SimpleLookPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // The position indexes mLookItemList, which leaves out ids whose looks no longer exist.
        mPager.setCurrentItem(position);

        //Listener
        realm = Realm.getDefaultInstance();
        // Any change committed to this Realm reloads the whole list and refreshes the pager. This
        // keeps pages current after edits or deletes made in the activities launched from the
        // menu.
        RealmChangeListener realmChangeListener = new RealmChangeListener() {
            @Override
            public void onChange(Object element) {
                loadLookItems();
                mPagerAdapter.notifyDataSetChanged();
            }
        };
        realm.addChangeListener(realmChangeListener);
    }

    @Override
    protected void onDestroy(){
        // realm is still null when onCreate returned early because the id list was missing.
        if(realm != null) {
            realm.close();
        }
        super.onDestroy();
    }

    private void loadLookItems() {
        // The list is cleared and refilled in place rather than replaced, because the adapter and
        // the public field share this instance.
        mLookItemList.clear();
        for(String lookId : mLookIdList){
            LookItem lookItem = LookItem.getItemById(lookId);
            if(lookItem != null) {
                mLookItemList.add(lookItem);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.activity_simple_look, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The current index can be outside the list when the list is empty, because getCurrentItem
        // returns 0 even with no pages. In that case only Up navigation is handled, and no look is
        // read.
        final int position = mPager != null ? mPager.getCurrentItem() : 0;
        //check the condition of delete
        if(position >= mLookItemList.size()){
            int id = item.getItemId();
            if(id == android.R.id.home) {
                finish();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        final LookItem lookItem = mLookItemList.get(position);

        int id = item.getItemId();

        switch(id){
            case(R.id.simple_look_action_create):
                // The create action routes by look type. Combine looks open AddLookBookActivity
                // with the id, and tag looks open TagItemActivity with the id and the absolute
                // image path. Any other type does nothing, but the event is still consumed.
                if(lookItem.realmGet$type() == LookItem.COMBINE_TYPE){
                    Intent createCombineLookActivity = new Intent(this, AddLookBookActivity.class);
                    createCombineLookActivity.putExtra("LOOK_ID", lookItem.realmGet$lookId());
                    startActivity(createCombineLookActivity);
                }else if(lookItem.realmGet$type() == LookItem.TAG_TYPE){
                    Intent tagItemLookActivity = new Intent(this, TagItemActivity.class);
                    tagItemLookActivity.putExtra("LOOK_ID", lookItem.realmGet$lookId());
                    tagItemLookActivity.putExtra("IMAGE_PATH", Constants.getImageAbsolutePath(this, lookItem.realmGet$imagepath()));
                    startActivity(tagItemLookActivity);
                }
                return true;
            case(R.id.simple_look_action_edit):
                Intent editLookActivity = new Intent(this, EditLookActivity.class);
                editLookActivity.putExtra("IMAGE_PATH", Constants.getImageAbsolutePath(this, lookItem.realmGet$imagepath()));
                editLookActivity.putExtra("LOOK_ID", lookItem.realmGet$lookId());
                startActivity(editLookActivity);
                return true;
            // Cloning uses the separate "CLONE_LOOK_ID" extra, so AddLookBookActivity receives it
            // under a different key than a re-creation of a combine look.
            case (R.id.simple_look_action_clone):
                Intent cloneLookActivity = new Intent(this, AddLookBookActivity.class);
                cloneLookActivity.putExtra("CLONE_LOOK_ID", lookItem.realmGet$lookId());
                startActivity(cloneLookActivity);
                return true;
            case (R.id.simple_look_action_add_to_calendar):
                MultiDatePickerDialogFragment multiDatePickerDialogFragment = new MultiDatePickerDialogFragment();
                Bundle arg = new Bundle();
                arg.putString("LOOK_ID", lookItem.realmGet$lookId());
                multiDatePickerDialogFragment.setArguments(arg);
                multiDatePickerDialogFragment.show(getSupportFragmentManager(), "datePicker");
                return true;
            case(R.id.simple_look_action_share):
                String imagePath = Constants.getImageAbsolutePath(this, lookItem.realmGet$imagepath());
                Constants.shareImage(this, imagePath);
                return true;
            case(R.id.simple_look_action_post):
                Intent postLookActivity = new Intent(this, PostComposerActivity.class);
                postLookActivity.putExtra("LOOK_ID", lookItem.realmGet$lookId());
                startActivity(postLookActivity);
                return true;
            case(R.id.simple_look_action_delete):
                // Deletion runs only from the positive button. The negative button just dismisses
                // the dialog.
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.alert_delete))
                        .setPositiveButton(getString(R.string.delete_positive_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //Delete image
                                String imagePath = Constants.getImageAbsolutePath(SimpleLookViewPagerActivity.this, lookItem.realmGet$imagepath());
                                // The image file is removed before the database record. The
                                // boolean result of File.delete is ignored, so the record is
                                // deleted even if the file remains.
                                File file = new File(imagePath);
                                file.delete();
                                LookItem.deleteItemById(lookItem.realmGet$lookId());
                                dialog.dismiss();
                                // The list is reloaded right away so its size can be checked here
                                // instead of waiting for the Realm listener. When the last look is
                                // gone, the activity closes.
                                loadLookItems();
                                if(mLookItemList.size() == 0){
                                    //finish activity
                                    finish();
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.delete_negative_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
                return true;
            case(android.R.id.home):
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each page gets only the look id, and SimpleLookFragment loads the look itself.
     */
    private class SimpleLookPagerAdapter extends FragmentStatePagerAdapter {
        public SimpleLookPagerAdapter(FragmentManager fm){ super(fm); }

        @Override
        public Fragment getItem(int position){
            Fragment fragment = new SimpleLookFragment();
            Bundle args = new Bundle();
            //pass the look id to fragment
            args.putString("LOOK_ID", mLookItemList.get(position).realmGet$lookId());
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount(){
            return mLookItemList.size();
        }

        @Override
        public int getItemPosition(Object object){
            // Returning POSITION_NONE makes FragmentStatePagerAdapter drop and recreate every page
            // on notifyDataSetChanged, so deleted or edited looks never stay on screen with stale
            // content.
            return POSITION_NONE;
        }
    }

}
