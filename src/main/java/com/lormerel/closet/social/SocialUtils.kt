/*
 * Gathers the app's social helpers around Firebase: Firestore references for users and posts,
 * calls to a JSON backend over HTTPS, a follow-state cache, follow/unfollow button wiring, image
 * upload to Storage, and a small string-list cache in SharedPreferences. Backend calls flow from
 * callWithUserAsync or callWithUserOptionalAsync, which add the ID token as a "token" parameter,
 * into callAPIAsync, which builds the URL and picks an HTTP client by SDK level. followingCache is
 * shared state: subscribeFollowingUsers fills it from disk and then from Firestore, and
 * updateFollowButton reads it. Follow buttons show real state only after subscribeFollowingUsers
 * has been called and its listener has delivered.
 */
package com.lormerel.closet.social

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.util.Base64
import android.view.View
import android.widget.Button
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.UploadTask
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.lormerel.closet.R
import com.lormerel.closet.TrackingActivity
import com.lormerel.closet.morefragment.EditProfileActivity
import com.lormerel.closet.morefragment.SignInActivity
import cz.msebera.android.httpclient.Header
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.MalformedURLException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object SocialUtils {
    /**
     * Used by signInCheckAsync, which only ever reports success with true or false and has no
     * failure path.
     */
    interface OnGetBooleanListener {
        fun onSuccess(result: Boolean)
    }
    /**
     * Receives a download URL from uploadImageAsync; onFailed gets the task's exception.
     */
    interface OnGetStringListener {
        fun onSuccess(result: String?)
        fun onFailed(error: Any?)
    }
    /**
     * Receives profile maps from getUserProfileAsync; onFailed is called with null when the
     * document is missing or the read fails.
     */
    interface OnGetDataListener {
        fun onSuccess(data: Map<String, Any>?)
        fun onFailed(error: Any?)
    }
    /**
     * Shared by all backend calls; result may be null (for example, signed out in
     * callWithUserAsync), and error is an exception, a message string or a status message,
     * depending on which path failed.
     */
    interface OnGetJsonObjectListener {
        fun onSuccess(result: JSONObject?)
        fun onFailed(error: Any?)
    }

    /**
     * Profiles by uid, filled by getUserProfileAsync; nothing in this object removes entries, so a
     * profile stays cached for the life of the process.
     */
    private var userProfileCache = mutableMapOf<String, Map<String, Any>>()
    /**
     * Uids the signed-in user follows, mapped to true; a missing key means not followed.
     */
    private var followingCache = mutableMapOf<String, Boolean>()
    /**
     * True while followingCache holds only entries loaded from disk, so the first live snapshot
     * replaces them rather than merging.
     */
    private var followingCacheUseDiskCache = true
    /**
     * The current "following" snapshot listener, kept so it can be removed before a new one is
     * attached on an auth change.
     */
    private var regi: ListenerRegistration? = null

    /**
     * Returns the first slash-separated segment, e.g. "abc/posts/1" gives "abc"; an id without "/"
     * is returned whole.
     */
    fun getUidFromPost(postid: String): String {
        return postid.split("/")[0]
    }

    /**
     * The post id is resolved relative to the users collection, so its first segment is the
     * owner's uid, matching getUidFromPost.
     */
    fun getPostRef(postid: String): DocumentReference {
        return FirebaseFirestore.getInstance().collection("users").document(postid)
    }

    /**
     * Accepts only PNG or JPEG data URIs; the prefix is stripped and the rest decoded with Base64
     * DEFAULT flags (0). Any other prefix gives null, and BitmapFactory also yields null when the
     * bytes are not an image.
     */
    fun decodeBase64Image(data: String): Bitmap? {
        return if (data.startsWith("data:image/png;base64,")) {
            val value = data.substring("data:image/png;base64,".length)
            val decodedString = Base64.decode(value.toByteArray(), 0)
            BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
        } else if (data.startsWith("data:image/jpeg;base64,")) {
            val value = data.substring("data:image/jpeg;base64,".length)
            val decodedString = Base64.decode(value.toByteArray(), 0)
            BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
        } else {
            null
        }
    }

    /**
     * Null when nobody is signed in; callers use this as the sign-in test.
     */
    fun getUserRef(): DocumentReference? {
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        if (user != null) {
            return FirebaseFirestore.getInstance().collection("users").document(user.uid)
        }
        return null
    }

    /**
     * Builds the reference without reading it, so the document may not exist.
     */
    fun getUserRefById(uid: String): DocumentReference? {
        return FirebaseFirestore.getInstance().collection("users").document(uid)
    }

    /**
     * Looks up the PID collection, separate from users; signInCheckAsync treats a "PID" field on
     * the user document as a finished profile.
     */
    fun getUserRefByPID(pid: String): DocumentReference? {
        return FirebaseFirestore.getInstance().collection("PID").document(pid)
    }

    /**
     * The delete result is not observed, so callers get no success or failure signal.
     */
    fun deletePost(postId: String) {
        getPostRef(postId).delete()
    }

    /**
     * Requires a signed-in user; when signed out, or when the token comes back null, the listener
     * gets onSuccess(null), not onFailed, so callers must handle a null result. getIdToken(false)
     * reuses a cached token unless it has expired.
     */
    fun callWithUserAsync(APIName: String, params: Map<String, String> = mapOf(), listener: OnGetJsonObjectListener) {
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        if (user != null) {
            user.getIdToken(false).addOnCompleteListener(object: OnCompleteListener<GetTokenResult> {
                override fun onComplete(task: Task<GetTokenResult>) {
                    if (task.isSuccessful) {
                        val token = task.result!!.token
                        if (token != null) {
                            val params2 = params.toMutableMap()
                            params2["token"] = token
                            callAPIAsync(APIName, params2, listener)
                        } else {
                            listener.onSuccess(null)
                        }
                    } else {
                        listener.onFailed(task.exception)
                    }
                }
            })
        } else {
            listener.onSuccess(null)
        }
    }

    /**
     * Like callWithUserAsync, but the call still goes out without a token when signed out or when
     * the token is null; only a failed token request stops it with onFailed.
     */
    fun callWithUserOptionalAsync(APIName: String, params: Map<String, String> = mapOf(), listener: OnGetJsonObjectListener) {
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        val params2: MutableMap<String, String> = params.toMutableMap()
        if (user != null) {
            user.getIdToken(false).addOnCompleteListener(object: OnCompleteListener<GetTokenResult> {
                override fun onComplete(task: Task<GetTokenResult>) {
                    if (task.isSuccessful) {
                        val token = task.result!!.token
                        if (token != null) {
                            params2["token"] = token
                        }
                        callAPIAsync(APIName, params2, listener)
                    } else {
                        listener.onFailed(task.exception)
                    }
                }
            })
        } else {
            callAPIAsync(APIName, params2, listener)
        }
    }

    /**
     * Base address of the social backend, ending in "/"; the API name and query string follow it.
     */
    @JvmStatic var host: String = "https://api.social-backend.example/"

    /**
     * Builds the path and query after host, e.g. "feed" with {a=1, b=x} gives "feed?a=1&b=x"; an
     * empty map gives "feed?". Parameter order follows the map's key order.
     */
    private fun getUrl(apiname: String, params: Map<String, String>): String {
        var url = "$apiname?"
        url += params.keys.map { "$it=${params[it]}" }.joinToString("&")
        return url
    }

    /**
     * AsyncTask that does a single GET off the main thread and reports back through the listener;
     * used by callAPIAsync on older SDKs.
     */
    class HTTPAsync(callback: OnGetJsonObjectListener) : AsyncTask<URL, Void, HTTPAsync.ResultOrError>() {
        private var mcb = callback

        /**
         * Carries either the parsed body or the error from the background thread to onPostExecute.
         */
        class ResultOrError {
            var result: JSONObject? = null
            var error: Any? = null
        }

        /**
         * Only the first URL is fetched. A 200 response is read whole and parsed as a JSON object;
         * any other status stores the status message as the error, and I/O or parse exceptions are
         * stored as the error object.
         */
        override fun doInBackground(vararg params: URL): ResultOrError {
            val result = ResultOrError()
            var urlConnection: HttpsURLConnection? = null
            try {
                val url = params[0]
                urlConnection = url.openConnection() as HttpsURLConnection
                if (urlConnection.responseCode == HttpsURLConnection.HTTP_OK) {
                    val inputStream = BufferedInputStream(urlConnection.inputStream)
                    val stringResult = BufferedReader(InputStreamReader(inputStream)).readText()
                    result.result = JSONObject(stringResult)
                } else {
                    result.error = urlConnection.responseMessage
                }
            } catch (e: MalformedURLException) {
                result.error = e
            } catch (e: IOException) {
                result.error = e
            } catch (e: JSONException) {
                result.error = e
            } finally {
                // Runs on every path, including exceptions, so the connection is released.
                urlConnection?.disconnect()
            }

            return result
        }

        // onPostExecute passes the results of the AsyncTask to the callback.
        override fun onPostExecute(result: ResultOrError) {
            // AsyncTask runs this on the main thread, so listeners may touch views directly.
            if (result.error == null) {
                mcb.onSuccess(result.result)
            } else {
                mcb.onFailed(result.error)
            }
        }
    }

    /**
     * Each call creates a new task, because an AsyncTask instance can only be executed once.
     */
    fun httpsAsyncGet(url: URL, callback: OnGetJsonObjectListener) {
        HTTPAsync(callback).execute(url)
    }

    /**
     * On API 24 and below the request goes through HTTPAsync; newer devices use AsyncHttpClient.
     * Failures differ by path: HTTPAsync passes an exception or status message, while this handler
     * passes the throwable's message string.
     */
    fun callAPIAsync(apiName: String, params: Map<String, String> = mapOf(), listener: OnGetJsonObjectListener) {
        val url = URL(host + getUrl(apiName, params))
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            httpsAsyncGet(url, listener)
        } else {
            AsyncHttpClient().get( url.toString(), object:JsonHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                    listener.onSuccess(response)
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, res: String?, t: Throwable) {
                    listener.onFailed(t.message)
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, t: Throwable?, errorResponse: JSONArray?) {
                    listener.onFailed(t?.message)
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, t: Throwable?, errorResponse: JSONObject?) {
                    listener.onFailed(t?.message)
                }

            } )
        }
    }

    /**
     * Reports true only when a user is signed in and their user document exists with a "PID"
     * field. When signed out it opens SignInActivity and reports false at once; when the profile
     * is incomplete it opens EditProfileActivity with the uid as "USER_ID" and reports false.
     */
    fun signInCheckAsync(context: Context, listener: OnGetBooleanListener) {
        val ref = SocialUtils.getUserRef()?:run {
            context.startActivity(Intent(context, SignInActivity::class.java))
            listener.onSuccess(false)
            return
        }
        ref.get().addOnCompleteListener(object: OnCompleteListener<DocumentSnapshot> {
            override fun onComplete(task: Task<DocumentSnapshot>) {
                if (task.isSuccessful) {
                    if ((!task.result!!.exists()) || task.result!!.data?.get("PID") == null) {
                        val intent = Intent(context, EditProfileActivity::class.java)
                        intent.putExtra("USER_ID", ref.id)
                        context.startActivity(intent)
                        listener.onSuccess(false)
                    } else {
                        listener.onSuccess(true)
                    }
                }
            }
        })
    }

    /**
     * Registers an auth listener, so the cache follows whoever is signed in. On each auth change
     * the cache is reset, seeded from the disk copy "following_<uid>", and a new snapshot listener
     * replaces the old one. Each snapshot applies added and removed follow documents and writes
     * the key set back to disk.
     */
    fun subscribeFollowingUsers(context: Context) {
        FirebaseAuth.getInstance().addAuthStateListener {
            followingCache = mutableMapOf()
            it.currentUser?.let { user ->
                val cacheName = "following_" + user.uid
                // The flag is set inside the loop, so it becomes true only when the disk copy has
                // at least one entry.
                SocialUtils.readCachedResult(context, cacheName)?.forEach {
                    followingCache[it] = true
                    followingCacheUseDiskCache = true
                }

                // Removing the previous registration keeps only one listener writing to
                // followingCache after a user switch.
                regi?.remove()
                regi = SocialUtils.getUserRef()?.collection("following")?.addSnapshotListener { value, e ->
                    if (value != null) {
                        // The first snapshot reports every existing document as ADDED, so clearing
                        // the disk-seeded entries first drops uids unfollowed since the disk copy
                        // was saved.
                        if (followingCacheUseDiskCache) {
                            followingCache.clear()
                            followingCacheUseDiskCache = false
                        }
                        value.documentChanges.forEach { change ->
                            when (change.type) {
                                DocumentChange.Type.ADDED -> {
                                    followingCache[change.document.reference.id] = true
                                }
                                DocumentChange.Type.REMOVED -> {
                                    followingCache.remove(change.document.reference.id)
                                }
                                else -> {}
                            }
                        }
                        // Persists the whole current set after every snapshot, so the next start
                        // can show follow state before Firestore answers.
                        cacheResult(context, followingCache.keys.toList(), cacheName)
                    }
                }
            }
        }
    }

    /**
     * Returns false for unknown uids, including every uid before the cache has been filled.
     */
    fun getIfUserIsFollowedByMe(uid: String): Boolean {
        return followingCache[uid] ?: false
    }

    /**
     * A cache hit calls the listener synchronously, before this method returns; a miss reads
     * Firestore and calls it later. Only documents with data are cached, so a missing profile is
     * fetched again on the next request.
     */
    fun getUserProfileAsync(uid: String, listener: OnGetDataListener) {
        if (userProfileCache.containsKey(uid))
            listener.onSuccess(userProfileCache[uid])
        else {
            getUserRefById(uid)!!.get()
                    .addOnCompleteListener(object : OnCompleteListener<DocumentSnapshot> {
                        override fun onComplete(task: Task<DocumentSnapshot>) {
                            if (task.isSuccessful && task.result?.data != null)
                            {
                                userProfileCache[uid] = task.result!!.data!!.toMap()
                                listener.onSuccess(userProfileCache[uid])
                            } else {
                                listener.onFailed(null)
                            }
                        }
                    })
        }
    }

    /**
     * Hides the button for the signed-in user's own profile. Signed-out users always see Follow,
     * whose click path then sends them to sign in; otherwise the style comes from followingCache.
     */
    fun updateFollowButton(context: Context, followButton: Button, uid: String, userName: String?) {
        val auth = FirebaseAuth.getInstance()
        val myuser = auth.currentUser
        if (myuser != null && myuser.uid == uid) {
            followButton.visibility =  View.GONE
        } else {
            followButton.visibility = View.VISIBLE
            val me = getUserRef()
            if (me == null)
                setFollowButton(context, followButton, me, uid, userName)
            else if (getIfUserIsFollowedByMe(uid))
                setFollowingButton(context, followButton, me, uid, userName)
            else
                setFollowButton(context, followButton, me, uid, userName)
        }
    }

    /**
     * Dark Follow style. The click first runs signInCheckAsync, which may redirect and report
     * false; on true it writes following/<uid> with a server timestamp. The button is re-rendered
     * after the write completes, but its state comes from followingCache, which only the listener
     * in subscribeFollowingUsers updates.
     */
    private fun setFollowButton(context: Context, followButton: Button, me: DocumentReference?, uid: String, userName: String?) {
        followButton.text = context.getString(R.string.title_follow_feed)
        followButton.setBackgroundResource(R.drawable.button_bg_dark)
        followButton.setTextColor(Color.WHITE)
        followButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                SocialUtils.signInCheckAsync(context, object: SocialUtils.OnGetBooleanListener {
                    override fun onSuccess(result: Boolean) {
                        if (result) {
                            if (me!=null) {
                                val batch = me.collection("following")
                                batch.document(uid).set(mapOf("ts" to FieldValue.serverTimestamp()))
                                        .addOnCompleteListener(object : OnCompleteListener<Void> {
                                            override fun onComplete(task: Task<Void>) {
                                                SocialUtils.updateFollowButton(context, followButton, uid, userName)
                                            }
                                        })
                                (context as TrackingActivity).logEventWithString(
                                        "Social",
                                        "Follow",
                                        FirebaseAnalytics.Param.ITEM_ID,
                                        uid)
                            }
                        }
                    }
                })
            }
        })
    }

    /**
     * White Following style. A click asks for confirmation with userName formatted into the
     * message, and only the positive button deletes following/<uid> and re-renders the button.
     */
    private fun setFollowingButton(context: Context, followButton: Button, me: DocumentReference?, uid: String, userName: String?) {
        followButton.text = context.getString(R.string.title_following)
        followButton.setBackgroundResource(R.drawable.button_bg_white)
        followButton.setTextColor(Color.BLACK)
        followButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                SocialUtils.signInCheckAsync(context, object: SocialUtils.OnGetBooleanListener {
                    override fun onSuccess(result: Boolean) {
                        if (result) {
                            if (me != null) {
                                val msg = String.format(context.getString(R.string.alert_unfollow_user), userName)
                                (context as Activity).runOnUiThread {
                                    MaterialDialog
                                            .Builder(context)
                                            .content(msg)
                                            .contentColor(Color.BLACK)
                                            .positiveText(R.string.action_unfollow)
                                            .negativeText(R.string.delete_negative_button)
                                            .onPositive(object : MaterialDialog.SingleButtonCallback {
                                                override fun onClick(
                                                        dialog: MaterialDialog,
                                                        which: DialogAction
                                                ) {
                                                    val batch = me.collection("following")
                                                    batch.document(uid)
                                                            .delete()
                                                            .addOnCompleteListener(object :
                                                                    OnCompleteListener<Void> {
                                                                override fun onComplete(task: Task<Void>) {
                                                                    SocialUtils.updateFollowButton(
                                                                            context,
                                                                            followButton,
                                                                            uid,
                                                                            userName
                                                                    )
                                                                }
                                                            })
                                                    // Dismissed right away; the delete and the button
                                                    // refresh finish in the background.
                                                    dialog.dismiss()
                                                }
                                            })
                                            .onNegative(object : MaterialDialog.SingleButtonCallback {
                                                override fun onClick(
                                                        dialog: MaterialDialog,
                                                        which: DialogAction
                                                ) {
                                                    dialog.dismiss()
                                                }
                                            })
                                            .show()
                                }
                            }
                        }
                    }
                })
            }
        })
    }

    /**
     * Uploads the local file to Storage at "public/" plus remotePath, with the given metadata, and
     * reports the download URL taken from the task snapshot; failures pass the task's exception.
     */
    fun uploadImageAsync(localPath: String, remotePath: String, metadata: StorageMetadata, listener: OnGetStringListener) {
        val imgRefPublic = FirebaseStorage.getInstance().getReference("public/")
        val thumbnailRef = imgRefPublic.child(remotePath)
        thumbnailRef.putFile(Uri.fromFile(File(localPath)), metadata).addOnCompleteListener(object :
                OnCompleteListener<UploadTask.TaskSnapshot> {
            override fun onComplete(task: Task<UploadTask.TaskSnapshot>) {
                if (task.isSuccessful)
                    listener.onSuccess(task.result!!.downloadUrl.toString())
                else
                    listener.onFailed(task.exception)
            }
        })
    }

    /**
     * Stores the list as a JSON array string under name in the "feedcache" preferences; a null
     * context makes this a no-op. For example, ["a","b"] is stored as ["a","b"] in JSON text, and
     * commit writes it synchronously.
     */
    fun cacheResult(context: Context?, result: List<String>, name: String) {
        if (context == null)
            return
        var value: JSONArray = JSONArray()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, JSONObject.wrap turns the list into a JSONArray; older SDKs fill the
            // array index by index.
            value = JSONObject.wrap(result) as JSONArray
        } else {
            for (index in 0 until result.count())
                value.put(index, result[index])
        }
        context.getSharedPreferences("feedcache", Context.MODE_PRIVATE).edit().putString(name, value.toString()).commit()
    }

    /**
     * Reads back what cacheResult wrote. A missing key or null context gives null, while a stored
     * empty list ("[]") gives an empty list, so callers can tell "never cached" from "cached as
     * empty".
     */
    fun readCachedResult(context: Context?, name: String): ArrayList<String>? {
        if (context == null)
            return null
        val json = context.getSharedPreferences("feedcache", Context.MODE_PRIVATE).getString(name, "")
        if (json == "")
            return null
        // Throws JSONException if the stored text is not a JSON array; nothing here catches it.
        val jo = JSONArray(json)
        var result = ArrayList<String>(jo.length())
        for (i in 0 until jo.length()) {
            result.add(jo.getString(i))
        }
        return result
    }
}
