/*
 * Robolectric tests of the feed home screen. They check which pager page it opens on, which
 * activities its add buttons start, and which post ids each feed's PostAdapter holds. Each test
 * seeds users and posts through the SocialTestCase helpers, opens MainActivity, then runs the main
 * looper with idle or waitUntil until asynchronous loads have landed. Results of started
 * activities are handed back by hand through the shadow activity. The shadow's getNext… calls each
 * pop one queued intent, so they must be read in the order the app starts activities.
 */
package com.lormerel.closet.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.lormerel.closet.lookbookfragment.TagItemActivity;
import com.lormerel.closet.morefragment.EditProfileActivity;
import com.lormerel.closet.morefragment.SignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Date;

public class FeedTest extends SocialTestCase {

    /**
     * Finds the home fragment by its tag. If no fragment carries that tag, this returns null,
     * since casting null succeeds.
     */
    static FeedHomeFragment feedHome(MainActivity main) {
        return (FeedHomeFragment) main.getSupportFragmentManager().findFragmentByTag("FeedHomeFragment");
    }

    /**
     * setup drives create, start and resume; the extra idle lets work posted during startup run
     * before callers look at views.
     */
    static MainActivity openApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /**
     * Throws ClassCastException if a list here ever gets an adapter other than PostAdapter.
     */
    static PostAdapter adapter(RecyclerView feed) {
        return (PostAdapter) feed.getAdapter();
    }

    /**
     * Only for explicit intents: an implicit one such as ACTION_PICK has no component, so this
     * would throw NullPointerException.
     */
    private static String component(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void feedHomeButtonsOpenCollageGalleryAndCameraPosts() throws Exception {
        // register leaves Ann signed in, which is why the pager starts on page 1 and not page 0.
        register("Ann");
        // Granted before the app opens, so the gallery path runs with the read permission already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = openApp();
        FeedHomeFragment home = feedHome(main);
        ShadowActivity shadow = shadowOf(main);
        assertEquals(1, home.getMViewPager().getCurrentItem()); // signed in: the following feed

        home.getView().findViewById(R.id.add_collage_look).performClick();
        // The collage button starts its screen for a result; reading it here also clears it from
        // the queue before the next click.
        assertEquals(CreateCollageLookActivity.class.getName(), component(shadow.getNextStartedActivityForResult().intent));

        // gallery: the picked photo goes to the tag screen, which hands it to the composer
        home.getView().findViewById(R.id.add_from_gallery).performClick();
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A 60 x 40 PNG written to the cache folder, passed as a file uri, which is what a picker
        // would return.
        Uri photo = Uri.fromFile(new File(image("photo.png", 60, 40)));
        // Delivers RESULT_OK for the pick request as if the gallery had answered, which makes the
        // fragment start the tag screen.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Intent tag = shadow.getNextStartedActivityForResult().intent;
        assertEquals(TagItemActivity.class.getName(), component(tag));
        assertEquals("FeedHomeFragment", tag.getStringExtra("FRAGMENT_TAG"));
        assertEquals(photo.toString(), tag.getStringExtra("IMAGE_PATH"));
        // The tag intent is replayed into a real TagItemActivity so that its finish menu item can
        // be exercised.
        TagItemActivity tagging = Robolectric.buildActivity(TagItemActivity.class, tag).setup().get();
        shadowOf(tagging).clickMenuItem(R.id.tag_item_finish);
        Intent compose = shadowOf(tagging).getNextStartedActivity();
        assertEquals(PostComposerActivity.class.getName(), component(compose));
        // A non-empty file at the composer's IMAGE_PATH shows the tag screen wrote the image out
        // before handing it on.
        assertTrue(new File(compose.getStringExtra("IMAGE_PATH")).length() > 0);

        // camera: the photo written to the FileProvider uri goes to the tag screen
        Intent captureFilter = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Registers a handler for ACTION_IMAGE_CAPTURE in the shadow package manager, so the
        // capture intent has something to resolve to.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(captureFilter, camera);
        home.getView().findViewById(R.id.add_from_camera).performClick();
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Plays the camera app's part: it copies the gallery PNG's bytes into the EXTRA_OUTPUT uri
        // the app chose, then reports success.
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(new File(photo.getPath()).toPath()));
        }
        // The result carries no data, so the app must find the photo through its own output uri,
        // as the IMAGE_PATH check below confirms.
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        tag = shadow.getNextStartedActivityForResult().intent;
        assertEquals(output.toString(), tag.getStringExtra("IMAGE_PATH"));
        // Only checks that the tag screen starts with the camera uri; it is not driven further.
        Robolectric.buildActivity(TagItemActivity.class, tag).setup();

        // a published post brings up my posts
        shadow.receiveResult(tag, Activity.RESULT_OK, null);
        assertEquals(2, home.getMViewPager().getCurrentItem());
    }

    @Test
    public void popularFeedPagesAsItScrolls() throws Exception {
        String bob = register("Bob");
        // Posts 0 to 24 minutes old, so post 0 is the newest and heads the list.
        for (int i = 0; i < 25; i++) {
            addPost(bob, "look " + i, i);
        }
        // Signed out after seeding, so the app opens on the popular page (index 0).
        FirebaseAuth.getInstance().signOut();
        FeedHomeFragment home = feedHome(openApp());
        assertEquals(0, home.getMViewPager().getCurrentItem()); // signed out: the popular feed
        RecyclerView feed = home.getMPopularFragment().getMRecyclerView();
        // The first page holds 20 of the 25 posts.
        waitUntil(() -> feed.getAdapter().getItemCount() == 20);
        // The id has the form uid + "/post/" + document id, as addPost returns it.
        assertTrue(adapter(feed).getPostIDs().get(0).startsWith(bob + "/post/"));
        // Scrolling to the last loaded row (index 19) must fetch the remaining 5.
        feed.scrollToPosition(19);
        waitUntil(() -> feed.getAdapter().getItemCount() == 25);
    }

    @Test
    public void followingTimelineShowsFollowedUsersPosts() throws Exception {
        String bob = register("Bob");
        // Posted 10 minutes ago and 1 minute ago, so the expected order is newer, then older.
        String older = addPost(bob, "older", 10);
        String newer = addPost(bob, "newer", 1);
        String ann = register("Ann");
        MainActivity main = openApp();
        FollowFeedFragment follow = feedHome(main).getMFollowFragment();
        View hint = follow.getMHintView();
        // Ann follows no one yet, so the following feed shows the empty hint and not a list.
        waitUntil(() -> hint.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.empty_feed_hint), ((TextView) hint.findViewById(R.id.hint_text)).getText().toString());
        hint.findViewById(R.id.hint_button).performClick();
        assertEquals(RecommendUserActivity.class.getName(), component(shadowOf(main).getNextStartedActivity()));

        // Written straight to the store with no app reload, so the feed must react to the new
        // follow on its own.
        doc("users/" + ann + "/following/" + bob).set(map("ts", new Date())); // as the follow button does
        waitUntil(() -> adapter(follow.getMRecyclerView()).getPostIDs().size() == 2);
        assertEquals(list(newer, older), adapter(follow.getMRecyclerView()).getPostIDs());
        assertEquals(View.VISIBLE, follow.getMRecyclerView().getVisibility());
    }

    @Test
    public void myPostsListsMyNewestPostsFirst() throws Exception {
        addPost(register("Bob"), "not mine", 0);
        String ann = register("Ann");
        String first = addPost(ann, "first", 5);
        String second = addPost(ann, "second", 1);
        RecyclerView feed = feedHome(openApp()).getMMeFragment().getMRecyclerView();
        waitUntil(() -> adapter(feed).getPostIDs().size() == 2);
        assertEquals(list(second, first), adapter(feed).getPostIDs());
    }

    @Test
    public void signInGateAndSignOut() throws Exception {
        // The controller is kept so this first app instance can be torn down later in the test.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity main = app.get();
        FeedHomeFragment home = feedHome(main);
        // signed out: the following feed asks to sign in
        View hint = home.getMFollowFragment().getMHintView();
        hint.findViewById(R.id.hint_button).performClick();
        assertEquals(SignInActivity.class.getName(), component(shadowOf(main).getNextStartedActivity()));

        // signed in without a user id: liking a post asks for a profile first
        String post = addPost(register("Bob"), "look", 1);
        // signIn skips the backend id registration that register does, so Cat has no user id.
        String cat = signIn("Cat");
        SinglePostActivity screen = Robolectric.buildActivity(SinglePostActivity.class,
                new Intent(context(), SinglePostActivity.class).putExtra("POST_ID", post)).setup().get();
        idle();
        screen.findViewById(R.id.like_image).performClick();
        idle();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), component(edit));
        // The profile editor receives Cat's uid so it can set up her id.
        assertEquals(cat, edit.getStringExtra("USER_ID"));

        // signing out (after the app was closed and opened again) turns my posts into the sign-in hint
        app.pause().stop().destroy();
        View myHint = feedHome(openApp()).getMMeFragment().getMHintView();
        // Sign-out happens after the hint view is captured, so the already-open page must switch
        // to the hint in place.
        FirebaseAuth.getInstance().signOut();
        idle();
        assertEquals(View.VISIBLE, myHint.getVisibility());
        // main is the destroyed first instance; it is used here only to resolve the string
        // resource.
        assertEquals(main.getString(R.string.account_login_hint), ((TextView) myHint.findViewById(R.id.hint_text)).getText().toString());
    }
}
