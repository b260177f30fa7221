/*
 * Base class for the social tests. Before each test it clears two static caches in SocialUtils,
 * sets up the image loader, starts a SocialBackendServer and points SocialUtils at the base URL it
 * returns; after each test it stops the server. register signs a user in, records their
 * lower-cased id through the backend's idreg call and sets a display name. addPost writes post
 * documents straight into Firestore. waitUntil repeatedly runs the main looper until a condition
 * holds, since replies and background results are delivered there.
 */
package com.lormerel.closet.social;

import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.lormerel.closet.AppTestCase;
import com.lormerel.closet.MainActivity;
import com.lormerel.closet.stubserver.SocialBackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Social tests: the backend replacement on 127.0.0.1, signed-in users, posts in the Firestore stand-in. */
public abstract class SocialTestCase extends AppTestCase {
    protected SocialBackendServer server;
    /**
     * URL prefix returned by server.start; call appends API paths to it.
     */
    private String base;

    @Before
    public void startServer() throws Exception {
        // SocialUtils keeps profiles and the follow set for the process's life
        for (String name : new String[]{"userProfileCache", "followingCache"}) {
            // The caches are private statics, so they are reached through reflection. Without
            // clearing them, a profile or follow cached in one test would show up in the next.
            Field field = SocialUtils.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
        MainActivity.Companion.initImageLoader(context()); // as the app's start does
        server = new SocialBackendServer();
        base = server.start();
        // Set before any activity opens, so every app request goes to this test's server.
        SocialUtils.setHost(base);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static FirebaseFirestore db() {
        return FirebaseFirestore.getInstance();
    }

    protected static DocumentReference doc(String path) {
        // Splits at the first slash only. For example, "users/u/post/p" becomes collection "users"
        // and document path "u/post/p". A path with no slash makes substring(0, -1) throw.
        int slash = path.indexOf('/');
        return db().collection(path.substring(0, slash)).document(path.substring(slash + 1));
    }

    protected static Map<String, Object> data(String path) {
        // Reads the task result right away with no idle, so it relies on the get having completed
        // when it returns; it yields null for a missing document.
        return doc(path).get().getResult().getData();
    }

    protected static String signIn(String name) {
        // The idle lets auth listeners in the app react to the new user before the uid is
        // returned.
        String uid = FirebaseAuth.getInstance().signInWithNameOrEmail(name).getUid();
        idle();
        return uid;
    }

    /** Signs in and registers the id (the name lower-cased) through the backend, with a display name. */
    protected String register(String name) throws Exception {
        String uid = signIn(name);
        // The id is the lower-cased name ("Ann" becomes "ann"), which mentions and @id labels use;
        // the token is FirebaseAuth.TOKEN_PREFIX followed by the uid.
        call("idreg?pid=" + name.toLowerCase() + "&token=" + FirebaseAuth.TOKEN_PREFIX + uid);
        doc("users/" + uid).update(map("name", name));
        idle();
        return uid;
    }

    /** GET on the backend from the test; the reply's JSON. */
    protected JSONObject call(String api) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + api).openConnection();
        // Status 400 and above reads the error stream, so error replies still parse as JSON.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The "\\A" delimiter makes next() return the whole body as one token; an empty body would
        // throw NoSuchElementException.
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            JSONObject reply = new JSONObject(scanner.next());
            // The HTTP status is added to the reply so callers can check it alongside the JSON
            // fields.
            reply.put("status", connection.getResponseCode());
            return reply;
        }
    }

    /** A post of uid, taken minutesAgo, with one product tag; its id as the app names it. */
    protected static String addPost(String uid, String text, int minutesAgo) {
        Map<String, Object> tag = map("id", "p1", "left", 0.5, "top", 0.5, "text", "Brand");
        // The image URL points at a local 100 x 50 PNG, with its size recorded in the post.
        Map<String, Object> image = map("url", "file://" + image("post.png", 100, 50), "size", map("w", 100, "h", 50));
        Map<String, Object> post = map("text", text, "scope", 0, "tags", new ArrayList<>(Collections.singletonList(tag)),
                "image", image, "ts", new Date(System.currentTimeMillis() - minutesAgo * 60000L));
        String id = db().collection("users/" + uid + "/post").add(post).getResult().getId();
        idle();
        // The app's post id has the form uid + "/post/" + document id, which doc and data accept
        // after a "users/" prefix.
        return uid + "/post/" + id;
    }

    protected static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Reads key/value pairs. An odd count throws ArrayIndexOutOfBoundsException, a non-String
        // key throws ClassCastException, and a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** A plain PNG in the cache folder. */
    protected static String image(String name, int width, int height) {
        // Reusing a name overwrites the earlier file.
        File file = new File(context().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return file.getAbsolutePath();
    }

    /** Runs the main looper until the condition holds (HTTP replies and background tasks land there). */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 seconds. The 10 ms sleep between polls lets background threads deliver
        // work to the looper.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    protected static <T> List<T> list(T... items) {
        // The list is fixed-size and backed by the array, so add or remove throws.
        return Arrays.asList(items);
    }
}
