package com.lormerel.closet.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;

import com.google.firebase.auth.FirebaseAuth;
import com.lormerel.closet.lookbookfragment.TagModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** The rules the social jobs rest on: caption links, post data, the backend's paging and server-side fields. */
public class SocialRulesTest extends SocialTestCase {

    private static List<String> strings(JSONArray array) throws Exception {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private static String token(String uid) {
        return "&token=" + FirebaseAuth.TOKEN_PREFIX + uid;
    }

    @Test
    public void captionLinksHashtagsOfThreeCharactersAndKnownMentions() throws Exception {
        String ann = register("Ann");
        String post = addPost(register("Bob"), "#ab #Denim_1 for @Ann, not @zed", 1);
        assertEquals(map("ann", ann), data("users/" + post).get("mention"));
        Spanned text = (Spanned) ((android.widget.TextView) PostTest.openPost(post).findViewById(com.lormerel.closet.R.id.text)).getText();
        List<String> linked = new ArrayList<>();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            linked.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        assertEquals(list("#Denim_1", "@Ann"), linked);
    }

    @Test
    public void postDataReadsItsFields() {
        Map<String, Object> tagA = map("id", 12L, "left", 1, "top", 0.5, "text", "A");
        Map<String, Object> tagCopy = map("id", "12", "left", 0.1, "top", 0.1, "text", "again");
        Map<String, Object> noText = map("id", "7", "left", 0.1, "top", 0.1);
        Map<String, Object> data = map("image", map("url", "u", "size", map("w", 4L, "h", 3L)), "text", "hi",
                "ts", new Date(), "tags", new ArrayList<>(list(tagA, tagCopy, noText)));
        PostData post = new PostData(data);
        assertEquals("u", post.getImageUrl());
        assertEquals(3L, post.getImageHeight());
        assertNull(post.getLikeCount());
        assertEquals("12", post.getTagList().get(0).getId());
        assertEquals(1.0, post.getTagList().get(0).getLeft(), 0);
        // one product tag per id, and only tags with a text
        ArrayList<TagModel> tags = SinglePostViewKt.convertPostTagToTagModel(post.getTagList());
        assertEquals(1, tags.size());
        assertEquals("A", tags.get(0).getName());
        assertEquals("12", tags.get(0).getProductId());
    }

    @Test
    public void recommendPagesByOffsetMostLikedFirst() throws Exception {
        String bob = register("Bob");
        List<String> posts = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            posts.add(addPost(bob, "look", i)); // newest first
        }
        doc("users/" + posts.get(24) + "/likes/x").set(map("liked", true));
        idle();
        List<String> first = strings(call("recommend?").getJSONArray("Result"));
        assertEquals(20, first.size());
        assertEquals(posts.get(24), first.get(0)); // the liked one, then the newest
        assertEquals(posts.get(0), first.get(1));
        assertEquals(posts.subList(19, 24), strings(call("recommend?offset=20" + token(bob)).getJSONArray("Result")));
        assertEquals(0, call("recommend?offset=40").getJSONArray("Result").length());
        assertEquals(400, call("recommend?offset=-1").getInt("status"));
        assertEquals(401, call("timeline?").getInt("status"));
    }

    @Test
    public void backendKeepsFollowersCountsHashtagsAndTimeline() throws Exception {
        String ann = register("Ann");
        String cat = register("Cat");
        String bob = register("Bob");
        String post = addPost(bob, "#summer", 5);
        addPost(cat, "not followed", 1);
        doc("users/" + ann + "/following/" + bob).set(map("ts", new Date()));
        idle();
        assertTrue(doc("users/" + bob + "/followers/" + ann).get().getResult().exists());
        String key = call("timeline?" + token(ann)).getString("Result");
        assertEquals(list(map("Path", post)), data("users/" + ann + "/postSeries/" + key).get("posts"));

        doc("users/" + ann + "/following/" + bob).delete();
        doc("users/" + post).delete();
        idle();
        assertFalse(doc("users/" + bob + "/followers/" + ann).get().getResult().exists());
        assertEquals(list(0L, 0L, 0L), list(data("users/" + bob).get("followerCount"), data("users/" + ann).get("followingCount"),
                data("users/" + bob).get("postCount")));
        assertEquals(0, db().collection("hashtag/summer/posts").get().getResult().size());
        String next = call("timeline?" + token(ann)).getString("Result");
        assertEquals(list(), data("users/" + ann + "/postSeries/" + next).get("posts"));
        assertNull(data("users/" + ann + "/postSeries/" + key)); // older series are dropped
    }

    @Test
    public void idRegistrationRules() throws Exception {
        String ann = register("Ann");
        String eve = signIn("Eve");
        JSONObject taken = call("idreg?pid=ANN" + token(eve));
        assertTrue(taken.isNull("Result"));
        assertTrue(call("idreg?pid=bad_id" + token(eve)).isNull("Result"));
        assertTrue(call("idreg?pid=abcdefghij0123456789x" + token(eve)).isNull("Result"));
        assertEquals(401, call("idreg?pid=eve").getInt("status"));
        assertEquals("Eve", call("idreg?pid=Eve" + token(eve)).getString("Result"));
        assertEquals("eve", call("idreg?pid=eve" + token(eve)).getString("Result")); // the same id again
        assertTrue(call("idreg?pid=other" + token(eve)).isNull("Result")); // one id per user
        assertNull(data("PID/other"));
        assertEquals(ann, data("PID/ann").get("UID"));
    }
}
