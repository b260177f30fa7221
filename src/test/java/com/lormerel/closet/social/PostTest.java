/*
 * Robolectric tests of how one post renders and behaves: its image size and tags, caption links,
 * like count, age text, owner menu and hashtag page. openPost opens SinglePostActivity for a post
 * id and runs the looper so the post loads, and spans pulls the clickable links out of a post's
 * caption. Posts are seeded with SocialTestCase.addPost, and the signed-in user is whoever
 * registered last.
 */
package com.lormerel.closet.social;

import static com.lormerel.closet.MiscSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.R;
import com.lormerel.closet.lookbookfragment.TagImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

public class PostTest extends SocialTestCase {

    /**
     * setup runs the activity lifecycle; idle then lets the post load land before callers read the
     * screen.
     */
    static SinglePostActivity openPost(String postId) {
        SinglePostActivity screen = Robolectric.buildActivity(SinglePostActivity.class,
                new Intent(context(), SinglePostActivity.class).putExtra("POST_ID", postId)).setup().get();
        idle();
        return screen;
    }

    /**
     * Assumes the caption view holds a Spanned; plain text would throw ClassCastException.
     */
    static ClickableSpan[] spans(View post) {
        CharSequence text = ((TextView) post.findViewById(R.id.text)).getText();
        return ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class);
    }

    @Test
    public void fullPostShowsImageTagsCaptionTimeLikesAndOwnerMenu() throws Exception {
        String ann = register("Ann");
        String bob = register("Bob");
        String post = addPost(bob, "New #Denim look with @ann", 90);
        // The like document sits under the post's own path: users/{uid}/post/{id}/likes/{ann}.
        doc("users/" + post + "/likes/" + ann).set(map("liked", true));
        // Bob registered last and is signed in, so his post shows on the my-posts page with the
        // owner menu.
        MainActivity main = FeedTest.openApp();
        RecyclerView feed = FeedTest.feedHome(main).getMMeFragment().getMRecyclerView();
        waitUntil(() -> feed.getChildCount() == 1 && feed.getChildAt(0).getVisibility() == View.VISIBLE);
        SinglePostView view = (SinglePostView) feed.getChildAt(0);

        TagImageView image = view.findViewById(R.id.image);
        // addPost's image is 100 x 50, so at full view width the height is half the width.
        assertEquals(MainActivity.getViewWidth() / 2, image.getLayoutParams().height);
        // The single product tag that addPost attaches, named "Brand".
        assertEquals("Brand", image.getTagList().get(0).getName());
        // Two links: "#Denim" and "@ann".
        assertEquals(2, spans(view).length);
        assertEquals("Bob", text(view, R.id.username));
        // One like, from Ann's like document written above.
        assertEquals("1", text(view, R.id.like_text));
        // The post is 90 minutes old, so its age reads in hours.
        assertTrue(text(view, R.id.time_text).contains("hour"));
        // Index 1 is the mention link, which opens Ann's user page with her uid.
        spans(view)[1].onClick(view); // @ann
        idle();
        Intent user = shadowOf(main).getNextStartedActivity();
        assertEquals(UserPageActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(ann, user.getStringExtra("USER_ID"));

        // the owner's share: the image is downloaded and sent
        view.findViewById(R.id.action_menu).performClick();
        // Item 1 shares; the download runs in the background, so the test waits until the chooser
        // intent is queued.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null
                && Intent.ACTION_CHOOSER.equals(shadowOf(main).peekNextStartedActivity().getAction()));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The chooser wraps an ACTION_SEND intent carrying the downloaded image.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // the owner's delete
        view.findViewById(R.id.action_menu).performClick();
        // Item 0 deletes; the MaterialDialog then asks for confirmation before anything is
        // removed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // data returns null once the post document no longer exists.
        assertNull(data("users/" + post));
        assertEquals(0, FeedTest.adapter(feed).getItemCount());
        // The owner's postCount must read 0 after the delete.
        assertEquals(0L, data("users/" + bob).get("postCount"));
    }

    @Test
    public void likeAndUnlikeAPost() throws Exception {
        // Ann registers after Bob's post, so she is the user doing the liking.
        String post = addPost(register("Bob"), "look", 1);
        String ann = register("Ann");
        SinglePostActivity screen = openPost(post);
        View like = screen.findViewById(R.id.like_image);
        like.performClick();
        idle();
        // The like is stored as a document keyed by Ann's uid under the post.
        assertTrue(doc("users/" + post + "/likes/" + ann).get().getResult().exists());
        assertEquals("1", text(screen, R.id.like_text));
        like.performClick();
        idle();
        assertFalse(doc("users/" + post + "/likes/" + ann).get().getResult().exists());
        // With no likes left, the label shows the like-now prompt and not "0".
        assertEquals(screen.getString(R.string.action_like_now), text(screen, R.id.like_text));
    }

    @Test
    public void compactPostCardOpensTheSinglePostScreen() throws Exception {
        String post = addPost(register("Bob"), "A look", 1);
        MainActivity main = FeedTest.openApp();
        RecyclerView feed = FeedTest.feedHome(main).getMPopularFragment().getMRecyclerView();
        // Only one post exists, so the popular page holds a single card.
        waitUntil(() -> feed.getChildCount() == 1);
        assertEquals("A look", text(feed.getChildAt(0), R.id.text));
        // Tapping the card's image starts SinglePostActivity with the post id.
        feed.getChildAt(0).findViewById(R.id.image).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(post, open.getStringExtra("POST_ID"));
        SinglePostActivity screen = Robolectric.buildActivity(SinglePostActivity.class, open).setup().get();
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.single_post_view).getVisibility());
        assertEquals("A look", text(screen, R.id.text));
    }

    @Test
    public void hashtagLinkOpensThePostsWithThatTag() throws Exception {
        String bob = register("Bob");
        // Posted 5, 1 and 0 minutes ago; the untagged post must not appear on the hashtag page.
        String post = addPost(bob, "My #Denim day", 5);
        String other = addPost(bob, "more #denim", 1);
        addPost(bob, "no tag", 0);
        SinglePostActivity screen = openPost(post);
        // Span 0 is the "#Denim" link.
        spans(screen.findViewById(R.id.single_post_view))[0].onClick(screen.findViewById(R.id.text));
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals("#Denim", open.getStringExtra("TITLE"));
        HashTagActivity page = Robolectric.buildActivity(HashTagActivity.class, open).setup().get();
        idle();
        assertEquals("#Denim", page.getTitle().toString());
        // "#denim" is listed with "#Denim", so tag matching ignores case; the newest post comes
        // first.
        assertEquals(list(other, post), ((PostAdapter) page.getMRecyclerView().getAdapter()).getPostIDs());

        // a pull-to-refresh loads again from the newest post
        String newer = addPost(bob, "new #denim", 0);
        // SwipeRefreshLayout keeps its listener in a private field, so reflection is used to fire
        // onRefresh as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(page.findViewById(R.id.layout_swipe_refresh))).onRefresh();
        idle();
        // The refreshed list starts again from the newest post and now leads with it.
        assertEquals(list(newer, other, post), ((PostAdapter) page.getMRecyclerView().getAdapter()).getPostIDs());
    }
}
