/*
 * Checks two parsing rules that posts depend on: which caption words become links (and the mention
 * map saved with the post), and how raw tag maps become product TagModels. Posts go through the
 * same seeding helpers as the other tests.
 */
package com.lormerel.closet.social;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ClickableSpan;

import com.lormerel.closet.lookbookfragment.TagModel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** The rules the social jobs rest on: caption links and post data. */
public class SocialRulesTest extends SocialTestCase {

    @Test
    public void captionLinksHashtagsOfThreeCharactersAndKnownMentions() throws Exception {
        String ann = register("Ann");
        // "#ab" has only two characters after the sign, and "@zed" names no registered user, so
        // neither may become a link.
        String post = addPost(register("Bob"), "#ab #Denim_1 for @Ann, not @zed", 1);
        // The stored mention map is keyed by the lower-cased id and maps to the uid.
        assertEquals(map("ann", ann), data("users/" + post).get("mention"));
        Spanned text = (Spanned) ((android.widget.TextView) PostTest.openPost(post).findViewById(com.lormerel.closet.R.id.text)).getText();
        List<String> linked = new ArrayList<>();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            linked.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        assertEquals(list("#Denim_1", "@Ann"), linked);
    }

    @Test
    public void postTagsGiveOneProductTagPerIdWithText() {
        // Tag id 12L and tag id "12" count as the same id, and the first tag wins; the tag without
        // text is dropped. That leaves one tag: name "A", product id "12".
        Map<String, Object> tagA = map("id", 12L, "left", 1, "top", 0.5, "text", "A");
        Map<String, Object> tagCopy = map("id", "12", "left", 0.1, "top", 0.1, "text", "again");
        Map<String, Object> noText = map("id", "7", "left", 0.1, "top", 0.1);
        Map<String, Object> data = map("image", map("url", "u", "size", map("w", 4L, "h", 3L)), "text", "hi",
                "ts", new Date(), "tags", new ArrayList<>(list(tagA, tagCopy, noText)));
        PostData post = new PostData(data);
        // one product tag per id, and only tags with a text
        ArrayList<TagModel> tags = SinglePostViewKt.convertPostTagToTagModel(post.getTagList());
        assertEquals(1, tags.size());
        assertEquals("A", tags.get(0).getName());
        assertEquals("12", tags.get(0).getProductId());
    }
}
