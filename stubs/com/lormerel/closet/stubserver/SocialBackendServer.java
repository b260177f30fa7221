/*
 * Stand-in for the maker's social backend (the HTTP API that social/SocialUtils calls at
 * SocialUtils.host, and the server-side work behind the app's Firestore data): a small working
 * replacement that runs in the app's process on 127.0.0.1, with the JDK's com.sun.net.httpserver,
 * and computes everything from the Firestore stand-in's data.
 *
 * HTTP API (GET, query parameters; every reply is JSON {"Result": ...} with HTTP 200, or
 * {"Error": "..."} with 400, 401 or 404). A token is an ID token from FirebaseUser.getIdToken.
 *   timeline?token=T            builds the signed-in user's timeline: the posts of the users he
 *                               follows, newest first (at most TIMELINE_SIZE), written to
 *                               users/<uid>/postSeries/<key> as {posts: [{Path: "<uid>/post/<id>"}], ts};
 *                               Result is the key. Older series of the user are deleted.
 *   recommend[?offset=N][&token=T]  popular posts: every post, most liked first, then newest;
 *                               Result is one page (PAGE_SIZE) of post ids "<uid>/post/<id>" from
 *                               position N (default 0).
 *   userrecommend?token=T       users to follow: registered users (with a PID) other than the
 *                               caller and those he follows, most followed first (at most
 *                               USER_RECOMMEND_SIZE); Result is their uids.
 *   idreg?pid=P&token=T         registers the user id P (1 to 20 letters or digits, unique without
 *                               regard to case): writes PID/<p lower-cased> {UID} and PID=P into
 *                               users/<uid> (creating that document, with its counts, if
 *                               needed); Result is P, or null when P is invalid, taken by
 *                               another user, or the user already has another id.
 *
 * Server-side fields (kept up to date by observing the Firestore stand-in's writes while the
 * server runs, through snapshot listeners that run on the main looper; the first snapshots bring
 * existing data up to date too):
 *   users/<a>/following/<b>  ->  users/<b>/followers/<a> {ts}, users/<a>.followingCount,
 *                                users/<b>.followerCount
 *   users/<u>/post/<p>       ->  users/<u>.postCount; hashtag/<tag>/posts/<u>_<p> {path: "<u>/post/<p>", ts}
 *                                for every "#tag" (3 or more letters, digits or _) of its text,
 *                                tag lower-cased; the post's "mention" map {pid: uid} for every
 *                                "@pid" of its text that names a registered user
 *   users/<u>/post/<p>/likes/<v>  ->  the post's likeCount
 *
 * Use: String base = new SocialBackendServer().start(); SocialUtils.setHost(base); ... stop().
 */
package com.lormerel.closet.stubserver;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SocialBackendServer {
    private static final int PAGE_SIZE = 20;
    private static final int TIMELINE_SIZE = 100;
    private static final int USER_RECOMMEND_SIZE = 20;

    /** The hashtags the app links (SinglePostView) and the user ids it registers (EditProfileActivity). */
    private static final Pattern HASHTAG = Pattern.compile("#([a-zA-Z0-9_]{3,})");
    private static final Pattern MENTION = Pattern.compile("@([0-9a-zA-Z]+)");
    private static final Pattern PID_RULE = Pattern.compile("^[0-9a-zA-Z]{1,20}$");

    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    // held by the writes that read first (id registration, series keys, created documents)
    private final Object registerLock = new Object();
    // post path ("users/<u>/post/<p>") -> the tags it is indexed under
    private final Map<String, Set<String>> indexedTags = new HashMap<>();
    private final List<ListenerRegistration> observers = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    /**
     * Starts listening on 127.0.0.1 (a free port) and observing Firestore; returns the base URL,
     * ending in "/", for SocialUtils.host.
     */
    public synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            executor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "social-backend");
                thread.setDaemon(true);
                return thread;
            });
            server.setExecutor(executor);
            server.start();
            observe();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void stop() {
        for (ListenerRegistration observer : observers) {
            observer.remove();
        }
        observers.clear();
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    // MARK: HTTP

    private static final class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        Map<String, Object> reply = new LinkedHashMap<>();
        try {
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            String api = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Object result;
            switch (api) {
                case "timeline":
                    result = timeline(requireUid(params));
                    break;
                case "recommend":
                    result = recommend(parseOffset(params.get("offset")));
                    break;
                case "userrecommend":
                    result = userRecommend(requireUid(params));
                    break;
                case "idreg":
                    result = registerId(requireUid(params), params.get("pid"));
                    break;
                default:
                    throw new ApiError(404, "No such API: " + api);
            }
            reply.put("Result", result);
        } catch (ApiError e) {
            status = e.status;
            reply.put("Error", e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            reply.put("Error", String.valueOf(e));
        }
        byte[] body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static int parseOffset(String offset) throws ApiError {
        if (offset == null || offset.isEmpty()) {
            return 0;
        }
        try {
            int value = Integer.parseInt(offset);
            if (value >= 0) {
                return value;
            }
        } catch (NumberFormatException ignored) {
            // reported below
        }
        throw new ApiError(400, "Invalid offset: " + offset);
    }

    private static String requireUid(Map<String, String> params) throws ApiError {
        String uid = FirebaseAuth.getUidFromIdToken(params.get("token"));
        if (uid == null) {
            throw new ApiError(401, "A valid token is needed");
        }
        return uid;
    }

    // MARK: the API

    /** A post found in the store: its id as the app names it ("<uid>/post/<id>"), time and likes. */
    private static final class Post {
        final String id;
        final Date ts;
        final long likes;

        Post(DocumentSnapshot snapshot) {
            String path = snapshot.getReference().getPath();
            id = path.substring("users/".length());
            Object time = snapshot.get("ts");
            ts = time instanceof Date ? (Date) time : new Date(0);
            Object count = snapshot.get("likeCount");
            likes = count instanceof Number ? ((Number) count).longValue() : 0;
        }
    }

    private static final Comparator<Post> NEWEST_FIRST = new Comparator<Post>() {
        @Override
        public int compare(Post a, Post b) {
            int c = b.ts.compareTo(a.ts);
            return c != 0 ? c : a.id.compareTo(b.id);
        }
    };

    private static boolean isPostPath(String path) {
        String[] parts = path.split("/");
        return parts.length == 4 && parts[0].equals("users") && parts[2].equals("post");
    }

    private List<Post> allPosts() {
        List<Post> posts = new ArrayList<>();
        for (DocumentSnapshot snapshot : firestore.collectionGroup("post").get().getResult().getDocuments()) {
            if (isPostPath(snapshot.getReference().getPath())) {
                posts.add(new Post(snapshot));
            }
        }
        return posts;
    }

    private List<String> followingOf(String uid) {
        List<String> uids = new ArrayList<>();
        for (DocumentSnapshot snapshot : user(uid).collection("following").get().getResult().getDocuments()) {
            uids.add(snapshot.getId());
        }
        return uids;
    }

    private String timeline(String uid) {
        List<Post> posts = new ArrayList<>();
        for (String followed : followingOf(uid)) {
            for (DocumentSnapshot snapshot : user(followed).collection("post").get().getResult().getDocuments()) {
                posts.add(new Post(snapshot));
            }
        }
        Collections.sort(posts, NEWEST_FIRST);
        List<Map<String, Object>> series = new ArrayList<>();
        for (Post post : posts.subList(0, Math.min(TIMELINE_SIZE, posts.size()))) {
            series.add(Collections.<String, Object>singletonMap("Path", post.id));
        }
        String key;
        synchronized (registerLock) {
            key = "series" + System.currentTimeMillis();
            while (user(uid).collection("postSeries").document(key).get().getResult().exists()) {
                key = key + "_";
            }
            for (DocumentSnapshot old : user(uid).collection("postSeries").get().getResult().getDocuments()) {
                old.getReference().delete();
            }
            Map<String, Object> data = new HashMap<>();
            data.put("posts", series);
            data.put("ts", new Date());
            user(uid).collection("postSeries").document(key).set(data);
        }
        return key;
    }

    private List<String> recommend(int offset) {
        List<Post> posts = allPosts();
        Collections.sort(posts, new Comparator<Post>() {
            @Override
            public int compare(Post a, Post b) {
                int c = Long.compare(b.likes, a.likes);
                return c != 0 ? c : NEWEST_FIRST.compare(a, b);
            }
        });
        List<String> page = new ArrayList<>();
        for (int i = offset; i < posts.size() && i < offset + PAGE_SIZE; i++) {
            page.add(posts.get(i).id);
        }
        return page;
    }

    private List<String> userRecommend(String uid) {
        Set<String> excluded = new HashSet<>(followingOf(uid));
        excluded.add(uid);
        List<DocumentSnapshot> users = new ArrayList<>();
        for (DocumentSnapshot snapshot : firestore.collection("users").get().getResult().getDocuments()) {
            if (snapshot.get("PID") != null && !excluded.contains(snapshot.getId())) {
                users.add(snapshot);
            }
        }
        Collections.sort(users, new Comparator<DocumentSnapshot>() {
            @Override
            public int compare(DocumentSnapshot a, DocumentSnapshot b) {
                int c = Long.compare(count(b, "followerCount"), count(a, "followerCount"));
                if (c == 0) {
                    c = Long.compare(count(b, "postCount"), count(a, "postCount"));
                }
                return c != 0 ? c : a.getId().compareTo(b.getId());
            }
        });
        List<String> uids = new ArrayList<>();
        for (DocumentSnapshot snapshot : users.subList(0, Math.min(USER_RECOMMEND_SIZE, users.size()))) {
            uids.add(snapshot.getId());
        }
        return uids;
    }

    private static long count(DocumentSnapshot snapshot, String field) {
        Object value = snapshot.get(field);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    private String registerId(String uid, String pid) {
        if (pid == null || !PID_RULE.matcher(pid).matches()) {
            return null;
        }
        synchronized (registerLock) {
            DocumentReference pidRef = firestore.collection("PID").document(pid.toLowerCase(Locale.ROOT));
            Object owner = pidRef.get().getResult().get("UID");
            if (owner != null && !owner.equals(uid)) {
                return null;
            }
            Object current = user(uid).get().getResult().get("PID");
            if (current != null && !current.toString().equalsIgnoreCase(pid)) {
                return null;
            }
            pidRef.set(Collections.singletonMap("UID", uid));
            setFields(user(uid), Collections.<String, Object>singletonMap("PID", pid));
            // a new user document starts with its counts
            setCount(user(uid), "postCount", "post");
            setCount(user(uid), "followerCount", "followers");
            setCount(user(uid), "followingCount", "following");
            return pid;
        }
    }

    // MARK: server-side fields

    private DocumentReference user(String uid) {
        return firestore.collection("users").document(uid);
    }

    /**
     * Writes fields into a document, creating it if needed; writes nothing if they hold these values.
     * The lock keeps a request thread and the observers (main looper) from both creating a document.
     */
    private void setFields(DocumentReference ref, Map<String, Object> fields) {
        synchronized (registerLock) {
            Map<String, Object> data = ref.get().getResult().getData();
            if (data == null) {
                ref.set(fields);
                return;
            }
            for (Map.Entry<String, Object> entry : fields.entrySet()) {
                if (!Objects.equals(data.get(entry.getKey()), entry.getValue())) {
                    ref.update(fields);
                    return;
                }
            }
        }
    }

    private void setCount(DocumentReference ref, String field, String collection) {
        long size = ref.collection(collection).get().getResult().size();
        setFields(ref, Collections.<String, Object>singletonMap(field, size));
    }

    private void observe() {
        observers.add(firestore.collectionGroup("following").addSnapshotListener(new Observer() {
            @Override
            void changed(DocumentChange.Type type, DocumentSnapshot document, String[] path) {
                // users/<a>/following/<b>
                if (path.length != 4 || !path[0].equals("users")) {
                    return;
                }
                DocumentReference mirror = user(path[3]).collection("followers").document(path[1]);
                if (type == DocumentChange.Type.REMOVED) {
                    mirror.delete();
                } else {
                    Object ts = document.get("ts");
                    mirror.set(Collections.singletonMap("ts", ts instanceof Date ? ts : new Date()));
                }
                setCount(user(path[1]), "followingCount", "following");
                setCount(user(path[3]), "followerCount", "followers");
            }
        }));
        observers.add(firestore.collectionGroup("post").addSnapshotListener(new Observer() {
            @Override
            void changed(DocumentChange.Type type, DocumentSnapshot document, String[] path) {
                // users/<u>/post/<p>
                if (path.length != 4 || !path[0].equals("users")) {
                    return;
                }
                String postPath = document.getReference().getPath();
                indexHashtags(postPath, type == DocumentChange.Type.REMOVED ? null : document);
                if (type != DocumentChange.Type.REMOVED) {
                    fillMentions(document);
                }
                setCount(user(path[1]), "postCount", "post");
            }
        }));
        observers.add(firestore.collectionGroup("likes").addSnapshotListener(new Observer() {
            @Override
            void changed(DocumentChange.Type type, DocumentSnapshot document, String[] path) {
                // users/<u>/post/<p>/likes/<v>
                if (path.length != 6 || !path[0].equals("users") || !path[2].equals("post")) {
                    return;
                }
                DocumentReference post = user(path[1]).collection("post").document(path[3]);
                if (post.get().getResult().exists()) {
                    setCount(post, "likeCount", "likes");
                }
            }
        }));
    }

    /** Sends each change of a collection group snapshot to changed (on the main looper). */
    private abstract static class Observer implements EventListener<QuerySnapshot> {
        @Override
        public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException e) {
            if (snapshot == null) {
                return;
            }
            for (DocumentChange change : snapshot.getDocumentChanges()) {
                DocumentSnapshot document = change.getDocument();
                changed(change.getType(), document, document.getReference().getPath().split("/"));
            }
        }

        abstract void changed(DocumentChange.Type type, DocumentSnapshot document, String[] path);
    }

    private static Set<String> hashtagsOf(Object text) {
        Set<String> tags = new LinkedHashSet<>();
        if (text instanceof String) {
            Matcher matcher = HASHTAG.matcher((String) text);
            while (matcher.find()) {
                tags.add(matcher.group(1).toLowerCase(Locale.ROOT));
            }
        }
        return tags;
    }

    /** Indexes a post under its hashtags (none when document is null, i.e. deleted). */
    private void indexHashtags(String postPath, DocumentSnapshot document) {
        String postId = postPath.substring("users/".length());
        String entryId = postId.replace("/post/", "_");
        Object ts = document == null ? null : document.get("ts");
        Set<String> tags = ts instanceof Date ? hashtagsOf(document.get("text")) : Collections.<String>emptySet();
        Set<String> old = indexedTags.containsKey(postPath) ? indexedTags.get(postPath) : Collections.<String>emptySet();
        for (String tag : old) {
            if (!tags.contains(tag)) {
                firestore.collection("hashtag").document(tag).collection("posts").document(entryId).delete();
            }
        }
        for (String tag : tags) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("path", postId);
            entry.put("ts", ts);
            firestore.collection("hashtag").document(tag).collection("posts").document(entryId).set(entry);
        }
        if (tags.isEmpty()) {
            indexedTags.remove(postPath);
        } else {
            indexedTags.put(postPath, tags);
        }
    }

    private void fillMentions(DocumentSnapshot document) {
        Map<String, Object> mention = new HashMap<>();
        Object text = document.get("text");
        if (text instanceof String) {
            Matcher matcher = MENTION.matcher((String) text);
            while (matcher.find()) {
                String pid = matcher.group(1).toLowerCase(Locale.ROOT);
                Object uid = firestore.collection("PID").document(pid).get().getResult().get("UID");
                if (uid != null) {
                    mention.put(pid, uid);
                }
            }
        }
        if (!mention.isEmpty() || document.get("mention") != null) {
            setFields(document.getReference(), Collections.<String, Object>singletonMap("mention", mention));
        }
    }
}
