/*
 * Tests the More tab against SocialTestCase's social backend. The tests cover sign-in from the tab
 * with local favourites merged, the profile card's counts and links, the screen opened by each
 * navigation row, the website and email links, and profile editing with a cropped photo and a
 * duplicate-id check. click presses a view in the More tab and returns the next plain activity
 * start, so it only suits controls that start an activity without asking for a result.
 */
package com.lormerel.closet.morefragment;

import static com.lormerel.closet.MiscSupport.moreView;
import static com.lormerel.closet.MiscSupport.openMoreTab;
import static com.lormerel.closet.MiscSupport.text;
import static com.lormerel.closet.MiscSupport.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.lormerel.closet.backupfragment.BackupMenuActivity;
import com.lormerel.closet.calendarfragment.CalendarActivity;
import com.lormerel.closet.customizefragment.CustomizeActivity;
import com.lormerel.closet.database.FavoriteItem;
import com.lormerel.closet.helpfragment.HelpActivity;
import com.lormerel.closet.packingfragment.PackingActivity;
import com.lormerel.closet.settingsfragment.SettingsActivity;
import com.lormerel.closet.social.SocialTestCase;
import com.lormerel.closet.social.SocialUtils;
import com.lormerel.closet.social.UserListActivity;
import com.lormerel.closet.social.UserPageActivity;
import com.lormerel.closet.statisticsfragment.StatisticsActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;
import java.util.Map;

public class MoreTabTest extends SocialTestCase {

    private static Intent click(MainActivity main, int id) {
        // The More view is looked up again on each call, so later clicks use the fragment's
        // current view.
        moreView(main).findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void moreTabShowsTheProfileCardAndOpensEveryRow() throws Exception {
        MainActivity main = openMoreTab();
        View more = moreView(main);
        assertEquals(View.VISIBLE, more.findViewById(R.id.login_group).getVisibility());
        // This favourite is stored locally while signed out and is later expected under the
        // signed-in account.
        FavoriteItem.insertItem("p5", new Date(1000)); // a favourite kept while signed out
        more.findViewById(R.id.login_button).performClick();
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());

        // Both accounts are registered before the result arrives. The merge, the card and the
        // links below all expect Bob, the second account, to be the signed-in user.
        String ann = register("Ann");
        String bob = register("Bob");
        // signed in from here: local favourites are merged into the account
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, null);
        // The single-element array lets the listener callback store a value that the polling
        // lambda can read.
        Object[] merged = new Object[1];
        // waitUntil polls until the merged value 1000 is readable from Bob's favourites and the
        // latest dialog is no longer showing, since the merge runs asynchronously.
        waitUntil(() -> {
            FirebaseDatabase.getInstance().getReference("u/" + bob + "/fav/p5/ts").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    merged[0] = snapshot.getValue();
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            });
            return Long.valueOf(1000).equals(merged[0]) && !ShadowDialog.getLatestDialog().isShowing();
        });
        // Ann follows Bob and Bob has one post. After idle the card should read name Bob, id @bob,
        // 1 post, 1 follower and 0 following.
        doc("users/" + ann + "/following/" + bob).set(map("ts", new Date()));
        addPost(bob, "look", 1);
        idle();
        assertEquals(View.VISIBLE, more.findViewById(R.id.account_group).getVisibility());
        assertEquals("Bob @bob 1 1 0", text(more, R.id.account_display_name) + " " + text(more, R.id.account_user_id) + " "
                + text(more, R.id.user_post_count) + " " + text(more, R.id.user_follower_count) + " "
                + text(more, R.id.user_following_count));
        // The post count opens Bob's user page with his id and name. The following count opens
        // UserListActivity with the list name "following".
        Intent page = click(main, R.id.user_post_count_layout);
        assertEquals(UserPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(bob, page.getStringExtra("USER_ID"));
        assertEquals("Bob", page.getStringExtra("NAME"));
        Intent following = click(main, R.id.user_following_count_layout);
        assertEquals(UserListActivity.class.getName(), following.getComponent().getClassName());
        assertEquals("following", following.getStringExtra("NAME"));

        // rows and screens are parallel arrays of eight entries: row i must start screens[i].
        int[] rows = {R.id.nav_calendar, R.id.nav_packing, R.id.nav_statistics, R.id.nav_backup, R.id.nav_customize,
                R.id.nav_settings, R.id.nav_help, R.id.nav_follow_us};
        Class<?>[] screens = {CalendarActivity.class, PackingActivity.class, StatisticsActivity.class, BackupMenuActivity.class,
                CustomizeActivity.class, SettingsActivity.class, HelpActivity.class, FollowActivity.class};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(screens[i].getName(), click(main, rows[i]).getComponent().getClassName());
        }
        // The website row starts a VIEW intent whose data is the website_address string.
        Intent website = click(main, R.id.nav_website);
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(main.getString(R.string.website_address), website.getDataString());

        // FollowActivity is built on its own, and its email control must start SENDTO with the
        // feedback address as the mailto part.
        FollowActivity followUs = Robolectric.buildActivity(FollowActivity.class).setup().get();
        followUs.findViewById(R.id.follow_email).performClick();
        Intent mail = shadowOf(followUs).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(main.getString(R.string.feedback_email_address), mail.getData().getSchemeSpecificPart());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // ImageView.setImageURI decodes the cropped file
    public void editProfileSetsCroppedPhotoNameAndUniqueId() throws Exception {
        // Bob is registered so that the id "BOB" entered later is expected to be refused as taken
        // even though it differs in case. Eve is the signed-in user.
        register("Bob");
        String eve = signIn("Eve");
        shadowOf((android.app.Application) context())
                .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = openMoreTab();
        // The edit button passes the signed-in user's id as USER_ID.
        Intent open = click(main, R.id.edit_profile_button);
        assertEquals(eve, open.getStringExtra("USER_ID"));
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, open).setup().get();
        idle();
        ShadowActivity shadow = shadowOf(edit);

        // photo: gallery, then the square cropper
        edit.findViewById(R.id.change_user_photo).performClick();
        // The photo button first asks the gallery through ACTION_PICK. The test answers with a
        // 300x200 file, which the screen then sends to the cropper.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(image("me.png", 300, 200)))));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // The cropper's button is found by its label "Crop" among all buttons in its window.
        for (Button button : views(cropper.getWindow().getDecorView(), Button.class)) {
            if (button.getText().toString().equals("Crop")) {
                button.performClick();
            }
        }
        // The cropper's result is handed back to the edit screen. A square cut from a 300x200
        // image is at most 200 on a side, which matches the 200x200 stored photo.
        shadow.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        ((EditText) edit.findViewById(R.id.edit_display_name)).setText("Eve");
        ((EditText) edit.findViewById(R.id.edit_user_id)).setText("BOB");
        shadow.clickMenuItem(R.id.edit_finish);
        // Saving with the taken id shows the alert_user_id_taken toast. The screen does not
        // finish, so a second save can be tried.
        waitUntil(() -> edit.getString(R.string.alert_user_id_taken).equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) edit.findViewById(R.id.edit_user_id)).setText("eve1");
        shadow.clickMenuItem(R.id.edit_finish);
        // Saving with a free id is asynchronous, so the test waits for the screen to finish with
        // RESULT_OK.
        waitUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());

        // The user document stores PID, name and a base64 profile photo. The PID/eve1 document
        // maps the new id back to Eve's uid.
        Map<String, Object> user = data("users/" + eve);
        assertEquals("eve1", user.get("PID"));
        assertEquals("Eve", user.get("name"));
        Bitmap photo = SocialUtils.INSTANCE.decodeBase64Image((String) user.get("profilePic"));
        assertEquals(200, photo.getWidth());
        assertEquals(200, photo.getHeight());
        assertEquals(eve, data("PID/eve1").get("UID"));
        assertTrue(more(main).contains("@eve1"));
    }

    private static String more(MainActivity main) {
        // idle() comes before the read, so the More tab has shown the updated profile.
        idle();
        return text(moreView(main), R.id.account_user_id);
    }
}
