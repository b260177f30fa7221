/*
 * Robolectric tests of user discovery and following: recommended users and search by id, follower
 * and following lists, the follow button's real state and counts, and the user page opened from a
 * post header. follow writes a following document directly; openUserPage waits until the page's
 * follow button exists; rows turns each visible list row into "name @id button-label" text for
 * comparison. The signed-in user is whoever last called register or signIn.
 */
package com.lormerel.closet.social;

import static com.lormerel.closet.MiscSupport.text;
import static com.lormerel.closet.MiscSupport.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.SearchView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserTest extends SocialTestCase {

    private static void follow(String who, String whom) {
        // Writes only the follower's following document, the same way FeedTest sets up a follow.
        doc("users/" + who + "/following/" + whom).set(map("ts", new Date()));
        idle();
    }

    static UserPageActivity openUserPage(Intent intent) throws Exception {
        UserPageActivity page = Robolectric.buildActivity(UserPageActivity.class, intent).setup().get();
        // Returns only once the follow button can be found, and fails after waitUntil's 10 s
        // limit.
        waitUntil(() -> page.findViewById(R.id.follow_or_unfollow_button) != null);
        return page;
    }

    private static Intent userPage(String uid, String name) {
        return new Intent(context(), UserPageActivity.class).putExtra("USER_ID", uid).putExtra("NAME", name);
    }

    /** Each row's "name @id follow-button" text. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Only rows currently laid out as children are read, so long lists would be cut short.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.user_item_display_name) + " "
                    + text(list.getChildAt(i), R.id.user_item_id) + " "
                    + text(list.getChildAt(i), R.id.follow_or_unfollow_button));
        }
        return rows;
    }

    @Test
    public void findUsersRecommendedAndById() throws Exception {
        String cat = register("Cat");
        String dan = register("Dan");
        follow(cat, dan);
        String ann = register("Ann");
        // With Cat followed, Ann's recommendations should be Dan and Eve only, with Ann herself
        // left out.
        follow(ann, cat); // followed users are not recommended
        register("Eve");
        // Eve registered last, so the test signs back in as Ann.
        signIn("Ann");
        MainActivity main = FeedTest.openApp();
        Toolbar toolbar = FeedTest.feedHome(main).getView().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.search_shop, 0);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertTrue(search.getBooleanExtra("OPEN_SEARCH_BAR", false));
        RecommendUserActivity screen = Robolectric.buildActivity(RecommendUserActivity.class, search).setup().get();
        RecyclerView users = screen.findViewById(R.id.user_list_view);
        waitUntil(() -> users.getChildCount() == 2);
        assertEquals(list("Dan @dan Follow", "Eve @eve Follow"), rows(users));

        SearchView searchView = views(screen.getWindow().getDecorView(), SearchView.class).get(0);
        assertFalse(searchView.isIconified());
        // " CAT " with spaces and capitals still finds the user with id "cat", shown as Following
        // because Ann follows her.
        searchView.setQuery(" CAT ", true);
        waitUntil(() -> users.getChildCount() == 1);
        assertEquals(list("Cat @cat Following"), rows(users));
        searchView.setQuery("", false);
        searchView.setIconified(true);
        // Clearing the query and closing the search bar brings back the two recommendations.
        waitUntil(() -> users.getChildCount() == 2);
    }

    @Test
    public void followerAndFollowingLists() throws Exception {
        String ann = register("Ann");
        String cat = register("Cat");
        String bob = register("Bob");
        follow(ann, bob);
        follow(cat, bob);
        follow(bob, ann);
        // Bob registered last and is signed in; loading his follow set decides each row's button
        // label.
        SocialUtils.INSTANCE.subscribeFollowingUsers(context()); // as the app's start does
        UserPageActivity page = openUserPage(userPage(bob, "Bob"));
        page.findViewById(R.id.user_follower_count_layout).performClick();
        Intent followers = shadowOf(page).getNextStartedActivity();
        UserListActivity list = Robolectric.buildActivity(UserListActivity.class, followers).setup().get();
        RecyclerView rows = list.findViewById(R.id.user_list_view);
        waitUntil(() -> rows.getChildCount() == 2);
        assertEquals(page.getString(R.string.title_followers), list.getTitle().toString());
        List<String> shown = rows(rows);
        // The rows are sorted first, so the check does not depend on the order rows are shown.
        shown.sort(null);
        // Bob follows Ann but not Cat, so only Ann's row reads Following.
        assertEquals(list("Ann @ann Following", "Cat @cat Follow"), shown);

        page.findViewById(R.id.user_following_count_layout).performClick();
        list = Robolectric.buildActivity(UserListActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        RecyclerView following = list.findViewById(R.id.user_list_view);
        waitUntil(() -> following.getChildCount() == 1);
        assertEquals(page.getString(R.string.title_following), list.getTitle().toString());
        assertEquals(list("Ann @ann Following"), rows(following));
    }

    @Test
    public void followAndUnfollowShowTheRealState() throws Exception {
        String bob = register("Bob");
        String ann = register("Ann");
        // Ann, registered last, is the viewer; this loads her follow set before the page opens.
        SocialUtils.INSTANCE.subscribeFollowingUsers(context());
        UserPageActivity page = openUserPage(userPage(bob, "Bob"));
        Button button = page.findViewById(R.id.follow_or_unfollow_button);
        assertEquals(page.getString(R.string.title_follow_feed), button.getText().toString());

        button.performClick();
        idle();
        assertEquals(page.getString(R.string.title_following), button.getText().toString());
        assertTrue(doc("users/" + ann + "/following/" + bob).get().getResult().exists());
        // A single click writes both sides of the follow and bumps both counters.
        assertTrue(doc("users/" + bob + "/followers/" + ann).get().getResult().exists());
        assertEquals(1L, data("users/" + bob).get("followerCount"));
        assertEquals(1L, data("users/" + ann).get("followingCount"));

        button.performClick();
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(page.getString(R.string.title_follow_feed), button.getText().toString());
        assertFalse(doc("users/" + ann + "/following/" + bob).get().getResult().exists());
        // The follower count drops back to 0 after the unfollow.
        assertEquals(0L, data("users/" + bob).get("followerCount"));
    }

    @Test
    public void userPageFromAPostHeader() throws Exception {
        String bob = register("Bob");
        String older = addPost(bob, "older", 5);
        String newer = addPost(bob, "newer", 1);
        // Ann registers last, so she is the viewer, and her follow gives Bob one follower.
        follow(register("Ann"), bob);
        SinglePostActivity post = PostTest.openPost(newer);
        post.findViewById(R.id.post_owner_header_layout).performClick();
        UserPageActivity page = openUserPage(shadowOf(post).getNextStartedActivity());
        assertEquals("Bob", page.getTitle().toString());
        // Texts are keyed by view id and then listed in a fixed order for a single comparison.
        Map<Integer, String> shown = new HashMap<>();
        for (int id : new int[]{R.id.account_display_name, R.id.account_user_id, R.id.user_post_count,
                R.id.user_follower_count, R.id.user_following_count}) {
            shown.put(id, text(page, id));
        }
        // Two posts, one follower (Ann) and no one followed by Bob.
        assertEquals(list("Bob", "@bob", "2", "1", "0"), list(shown.get(R.id.account_display_name), shown.get(R.id.account_user_id),
                shown.get(R.id.user_post_count), shown.get(R.id.user_follower_count), shown.get(R.id.user_following_count)));
        RecyclerView feed = page.findViewById(R.id.mFeedRecyclerView);
        // The page's feed lists Bob's posts newest first.
        assertEquals(list(newer, older), ((PostAdapter) feed.getAdapter()).getPostIDs());
    }
}
