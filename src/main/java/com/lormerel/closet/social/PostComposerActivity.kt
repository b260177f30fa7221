/*
 * Lets the user add a caption to a look image and publish it as a post. onCreate takes the image
 * path and tag children either from a stored look found by LOOK_ID or from intent extras that
 * carry a JSON list, then displays the image. The post action hides the keyboard and checks
 * sign-in. postNewLook then uploads the image under a random name and, once a URL comes back, adds
 * a post document to the user's post collection. The progress bar stays visible for the whole
 * upload and is hidden on every outcome.
 */
package com.lormerel.closet.social

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.storage.StorageMetadata
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.nostra13.universalimageloader.core.ImageLoader
import com.lormerel.closet.Constants
import com.lormerel.closet.MainActivity
import com.lormerel.closet.R
import com.lormerel.closet.TrackingActivity
import com.lormerel.closet.database.ClosetItem
import com.lormerel.closet.database.CombineLookChildItem
import com.lormerel.closet.database.LookItem
import com.lormerel.closet.database.TagLookChildItem
import java.util.Date
import java.util.UUID

class PostComposerActivity : TrackingActivity() {

    var mLookId: String? = null
    var mLookType: Int = 0
    /**
     * Decides how getTagsFromLookItem reads mChildItems. For a stored look it equals the look's
     * own type. For intent data it is always TAG_TYPE, because that data is always parsed as a tag
     * list.
     */
    var mTagType: Int = 0
    var mLookImagePath: String? = null
    /**
     * getTagsFromLookItem casts this to a map of CombineLookChildItem when mTagType is
     * COMBINE_TYPE and to a list of TagLookChildItem when it is TAG_TYPE.
     */
    var mChildItems: Any? = null
    var mImageView: ImageView? = null
    var mTextView: EditText? = null
    var mProgressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.themedContext.setTheme(R.style.AppTheme_PostMenu)
        }
        setContentView(R.layout.activity_post_composer)

        title = getString(R.string.title_post_look)
        mLookId = intent.getStringExtra("LOOK_ID")

        if (mLookId != null) {
            val look = LookItem.getItemById(mLookId!!)
            mLookType = look.type
            mTagType = look.type
            mLookImagePath = Constants.getImageAbsolutePath(this, look.imagepath)
            mChildItems = when (look.type) {
                LookItem.COMBINE_TYPE -> look.combineChildItems
                else -> look.tagChildItems
            }
        } else {
            mLookType = intent.getIntExtra("LOOK_TYPE", 0)
            mTagType = LookItem.TAG_TYPE
            mLookImagePath = intent.getStringExtra("IMAGE_PATH")
            // The extra holds JSON for a list of TagLookChildItem. A TypeToken is used so Gson
            // decodes the elements as that class rather than as generic maps.
            val jsonTagItems = intent.getStringExtra("COMBINE_LOOK_CHILD_ITEMS")
            val type = object : TypeToken<ArrayList<TagLookChildItem>>() {}.type
            mChildItems = Gson().fromJson<ArrayList<TagLookChildItem>>(jsonTagItems, type)
        }

        mImageView = findViewById(R.id.look_image_view)
        mTextView = findViewById(R.id.composer_text)
        mProgressBar = findViewById(R.id.post_progress_bar)
        MainActivity.initImageLoader(this)
        ImageLoader.getInstance().displayImage(Constants.getImageUriForAbsolutePath(mLookImagePath), mImageView, Constants.UniversalImageLoaderOptions.CLOSET_OPTIONS)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.activity_post_composer, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val id = item.itemId

        when (id) {
            R.id.post_composer_action_post -> {
                mTextView!!.clearFocus()
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(mTextView!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                // Posting goes ahead only when the asynchronous sign-in check reports true. A
                // false result leaves the screen unchanged.
                SocialUtils.signInCheckAsync(this, object: SocialUtils.OnGetBooleanListener {
                    override fun onSuccess(result: Boolean) {
                        if (result) postNewLook()
                    }
                })
                return true
            }
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each tag is a map of shop or product id, left, top and display text. Closet items without a
     * shop id or brand are skipped. Any other mTagType gives an empty list.
     */
    internal fun getTagsFromLookItem(): ArrayList<Any> {
        val tags = ArrayList<Any>()
        if (mTagType == LookItem.COMBINE_TYPE) {
            for ((_, value) in mChildItems as HashMap<String, CombineLookChildItem>) {
                val closetItem = ClosetItem.getItemById(value.closetId)
                if (closetItem.shopId.isEmpty() || closetItem.brand.isEmpty())
                    continue
                // The tag point is the item's centre. With a negative scaleX, half the width is
                // subtracted from left instead of added. Example: left 100 and width 40 give 120,
                // or 80 when scaleX is negative. top always adds half the height.
                val left = if (value.scaleX >= 0) value.left.toDouble() + value.width.toDouble() / 2
                else value.left.toDouble() - value.width.toDouble() / 2
                val top = value.top.toDouble() + value.height.toDouble() / 2
                tags.add(mapOf("id" to closetItem.shopId, "left" to left, "top" to top, "text" to closetItem.brand))
            }
        } else if (mTagType == LookItem.TAG_TYPE) {
            for (tagLookTagChildItem in mChildItems as ArrayList<TagLookChildItem>) {
                // A product id is used directly with the child's own text. Otherwise the linked
                // closet item supplies the shop id and brand. Children with neither id are
                // dropped.
                if (tagLookTagChildItem.productId != null) {
                    tags.add(mapOf("id" to tagLookTagChildItem.productId, "left" to tagLookTagChildItem.left, "top" to tagLookTagChildItem.top, "text" to tagLookTagChildItem.text))
                } else if (tagLookTagChildItem.closetId != null) {
                    val closetItem = ClosetItem.getItemById(tagLookTagChildItem.closetId)
                    if (closetItem.shopId.isEmpty() || closetItem.brand.isEmpty())
                        continue
                    tags.add(mapOf("id" to closetItem.shopId, "left" to tagLookTagChildItem.left, "top" to tagLookTagChildItem.top, "text" to closetItem.brand))
                }
            }
        }
        return tags
    }

    /**
     * runOnUiThread lets these be called from upload and Firestore callbacks as well as from the
     * main thread.
     */
    private fun showProgressBar() {
        runOnUiThread { mProgressBar!!.visibility = View.VISIBLE }
    }

    internal fun hideProgressBar() {
        runOnUiThread { mProgressBar!!.visibility = View.GONE }
    }

    /**
     * Chosen by extension alone, so any other ending, including .jpeg, is labelled webp.
     */
    private fun getContentType(path: String): String {
        if (path.endsWith(".png")) return "image/png"
        else if (path.endsWith(".jpg")) return "image/jpeg"
        else return "image/webp"
    }

    private fun postNewLook() {
        showProgressBar()
        // A random UUID plus the current millisecond time keeps names distinct. The .webp suffix
        // is fixed whatever the source format, while the metadata carries the content type derived
        // from the path.
        val imageName = UUID.randomUUID().toString() + "_" + Date().time + ".webp"
        val sourcePath = mLookImagePath!!
        val opts = BitmapFactory.Options()
        // inJustDecodeBounds reads only the width and height, without decoding pixels, to fill the
        // size map stored with the post.
        opts.inJustDecodeBounds = true
        BitmapFactory.decodeFile(sourcePath, opts)
        val size = mapOf("h" to opts.outHeight, "w" to opts.outWidth)
        // Sets public caching with a max-age of 31536000 seconds, which is one year.
        val metadata = StorageMetadata.Builder().setContentType(getContentType(sourcePath)).setCacheControl("public,max-age=31536000").build()
        SocialUtils.uploadImageAsync(sourcePath, imageName, metadata, object: SocialUtils.OnGetStringListener {
            override fun onSuccess(imageURL: String?) {
                // A null URL is treated the same as onFailed: the progress bar is hidden and the
                // connection alert is shown.
                if (imageURL != null) {
                    // Tags are built at write time from the current child items. The ts field uses
                    // the server's timestamp rather than the device clock.
                    SocialUtils.getUserRef()!!.collection("post")
                            .add(mapOf("text" to mTextView!!.text.toString().trim(),
                                    "scope" to 0,
                                    "imagepath" to imageName,
                                    "tp" to mLookType,
                                    "tags" to getTagsFromLookItem(),
                                    "image" to mapOf("url" to imageURL, "size" to size),
                                    "ts" to FieldValue.serverTimestamp()))
                            .addOnSuccessListener(object: OnSuccessListener<DocumentReference> {
                                override fun onSuccess(reference: DocumentReference?) {
                                    // Both events record whether the post came from a stored look
                                    // or was posted directly. RESULT_OK then tells the caller that
                                    // a post was created.
                                    logEventWithSSS("Shop", "Create Post", "content_type",  mLookType.toString(), "item_id", reference!!.id, "source", if (mLookId != null) "Lookbook" else "Direct Post")
                                    logEventWithSS("Shop", "Create Post From", "source", if (mLookId != null) "Lookbook" else "Direct Post", "item_id", reference.id)
                                    hideProgressBar()
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                }
                            })
                            .addOnFailureListener (object : OnFailureListener {
                                // Any failure in the Firestore write is reported with the same
                                // internet-unavailable alert as an upload failure.
                                override fun onFailure(exception: Exception) {
                                    hideProgressBar()
                                    Constants.alertInternetUnavailable(this@PostComposerActivity)
                                }
                            })
                } else {
                    hideProgressBar()
                    Constants.alertInternetUnavailable(this@PostComposerActivity)
                }
            }
            override fun onFailed(exception: Any?) {
                hideProgressBar()
                Constants.alertInternetUnavailable(this@PostComposerActivity)
            }
        })
    }
}
