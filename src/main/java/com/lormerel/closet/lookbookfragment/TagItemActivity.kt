/*
 * Shows a look's photo, lets the user tap spots on it to attach tags for closet items or products,
 * and then saves the tags or passes them on. onCreate loads either an existing look by id (its
 * image and its saved tags) or a bare image path from the intent. It sizes the view to the
 * bitmap's aspect ratio and hands both to TagImageView. Each tap stores a relative position and
 * opens a picker, and the picker's result becomes a TagModel at that spot. The finish menu item
 * turns the view's tags into TagLookChildItem records and either rewrites the existing LookItem or
 * opens an editor or composer, whose OK result is returned to this activity's caller.
 */
package com.lormerel.closet.lookbookfragment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View

import com.google.gson.Gson
import com.lormerel.closet.Constants
import com.lormerel.closet.MainActivity
import com.lormerel.closet.R
import com.lormerel.closet.TrackingActivity
import com.lormerel.closet.database.ClosetItem
import com.lormerel.closet.database.LookItem
import com.lormerel.closet.database.TagLookChildItem
import com.lormerel.closet.social.FeedHomeFragment
import com.lormerel.closet.social.PostComposerActivity

import java.util.ArrayList

class TagItemActivity : TrackingActivity() {
    private var bitmap: Bitmap? = null
    private var mImageView: TagImageView? = null
    /**
     * Last tap position as a fraction of the view size. The touch listener sets it, and
     * onActivityResult reads it when it builds the new tag.
     */
    private var x: Double = 0.toDouble()
    private var y: Double = 0.toDouble()
    /**
     * These starting values are replaced in onCreate once the bitmap's size is known.
     */
    private var viewWidth = MainActivity.viewWidth
    private var viewHeight = MainActivity.viewHeight
    /**
     * A non-null id means an existing look is being edited, so finishing rewrites that LookItem
     * instead of opening another screen.
     */
    private var mLookId : String? = null
    private var mLookItem : LookItem? = null
    private var mFromFeed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (supportActionBar != null)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        setContentView(R.layout.activity_tag_item)

        setTitle(R.string.tag_used_items_in_look)

        mLookId = intent.getStringExtra("LOOK_ID")
        val tag = intent.getStringExtra("FRAGMENT_TAG")
        // This is true only when the caller named FeedHomeFragment; it picks PostComposerActivity
        // over EditLookActivity for new looks.
        mFromFeed = tag != null && tag == FeedHomeFragment::class.java.simpleName

        mImageView = findViewById<View>(R.id.look_image_view) as TagImageView
        // The intent's path is used only when there is no look id; otherwise the look's stored
        // image replaces it.
        var imagePath : String? = intent.getStringExtra("IMAGE_PATH")
        var list = ArrayList<TagModel>()
        if (mLookId != null) {
            mLookItem = (LookItem.getItemById(mLookId))
            imagePath =  Constants.getImageUri(this, mLookItem!!.imagepath)
            list = SimpleLookFragment.extractTagModelFromLookItem(this, mLookItem)
            for (i in list.indices) {
                // Saved tags get deleteMode set, the same as tags added later in onActivityResult.
                list[i].deleteMode = true
            }
        }

        bitmap =
                MediaStore.Images.Media.getBitmap(this.contentResolver, Uri.parse(imagePath))
        viewWidth = MainActivity.viewWidth
        // The height keeps the bitmap's aspect ratio at full view width. For example, a width of
        // 1080 and a 3000x4000 bitmap give 1080*4000/3000 = 1440. The multiplication runs first,
        // so integer truncation happens only at the end.
        viewHeight = MainActivity.viewWidth * bitmap!!.height / bitmap!!.width
        mImageView!!.setImageBitmap(bitmap!!, list, viewWidth, viewHeight)
        mImageView!!.flipTag()

        mImageView!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Only a finger lift acts. Returning true for every event, including ACTION_DOWN,
                // keeps the gesture's events coming so that ACTION_UP arrives.
                if (event.action == MotionEvent.ACTION_UP) {
                    val x = event.x.toInt()
                    val y = event.y.toInt()
                    // Remember the tap position relative to the displayed image size
                    this@TagItemActivity.x = x.toDouble() / this@TagItemActivity.viewWidth
                    this@TagItemActivity.y = y.toDouble() / this@TagItemActivity.viewHeight
                    val intent = Intent(this@TagItemActivity, SelectUsingItemActivity::class.java)
                    startActivityForResult(intent, RESULT_SELECT_USING_ITEM)
                }

                return true
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        val inflater = menuInflater
        inflater.inflate(R.menu.activity_tag_item, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.tag_item_finish -> {
                // The list holds both the tags loaded in onCreate and those added through the
                // picker, in the form the view keeps them.
                val tagList = mImageView!!.getTagList()
                val combineLookChildItemList = tagList.map { tagModel ->
                    TagLookChildItem().apply {
                        closetId = tagModel.closetId
                        productId = tagModel.productId
                        left = tagModel.x
                        top = tagModel.y
                        text = tagModel.name
                    }
                }

                // Only closet-backed tags contribute ids; product tags add nothing here.
                val itemIDs = ArrayList<String>()
                for(item in combineLookChildItemList) {
                    if(item.closetId != null) {
                        itemIDs.add(item.closetId!!)
                    }
                }
                val gson = Gson()

                if(mLookId == null) {
                    val imageLocation = Constants.getInternalTempImageLocation(this)
                    // The bitmap is written as WEBP to an internal temp path, so the next screen
                    // gets it by path and not as an extra.
                    Constants.saveBitmapToFile(
                        this,
                        bitmap,
                        imageLocation,
                        Bitmap.CompressFormat.WEBP
                    )

                    // The feed composer does not receive CLOSET_ID_LIST; only the edit screen gets
                    // it.
                    if (mFromFeed) {
                        val intent = Intent(
                            this,
                            PostComposerActivity::class.java
                        )
                        intent.putExtra("IMAGE_PATH", imageLocation)
                        intent.putExtra(
                            "COMBINE_LOOK_CHILD_ITEMS",
                            gson.toJson(combineLookChildItemList)
                        )
                        intent.putExtra("LOOK_TYPE", LookItem.TAG_TYPE)
                        // Both branches use RESULT_EDIT_LOOK, so onActivityResult forwards the
                        // next screen's OK result and closes this one.
                        startActivityForResult(intent, RESULT_EDIT_LOOK)
                    } else {
                        val intent = Intent(this, EditLookActivity::class.java)
                        intent.putExtra("IMAGE_PATH", imageLocation)
                        intent.putExtra(
                            "COMBINE_LOOK_CHILD_ITEMS",
                            gson.toJson(combineLookChildItemList)
                        )
                        intent.putExtra("CLOSET_ID_LIST", gson.toJson(itemIDs))
                        intent.putExtra("LOOK_TYPE", LookItem.TAG_TYPE)
                        startActivityForResult(intent, RESULT_EDIT_LOOK)
                    }
                } else {
                    // The tag JSON and id list overwrite the look's fields before it is inserted
                    // again. No result is set before finishing.
                    mLookItem!!.items = gson.toJson(combineLookChildItemList)
                    mLookItem!!.itemIDs = gson.toJson(itemIDs)
                    LookItem.insertItem(mLookItem)
                    finish()
                }

                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result that is not OK is ignored, and no tag is added.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RESULT_SELECT_USING_ITEM) {
                if (data != null) {
                    val closetId = data.getStringExtra("CLOSET_ID")
                    // A closet id takes precedence; when it is present, the product id is never
                    // read.
                    if (closetId != null) {
                        val tagModel = TagModel().apply {
                            x = this@TagItemActivity.x
                            y = this@TagItemActivity.y
                            this.closetId = closetId
                            deleteMode = true
                            // The brand becomes the name, or the fallback string when the brand is
                            // empty. If no closet item matches the id, the name stays empty.
                            ClosetItem.getItemById(closetId)?.let { closetItem ->
                                name = if (closetItem.brand.isNotEmpty()) closetItem.brand else getString(R.string.check_used_item)
                            }
                        }
                        mImageView!!.addTag(tagModel)
                        return
                    }
                    val productId = data.getStringExtra("PRODUCT_ID")
                    if (productId != null) {
                        val name = data.getStringExtra("NAME")
                        val tagModel = TagModel().apply {
                            x = this@TagItemActivity.x
                            y = this@TagItemActivity.y
                            this.productId = productId
                            // An empty name from the picker falls back to the generic label.
                            this.name = if (name.isNotEmpty()) name else getString(R.string.check_used_item)
                            deleteMode = true
                        }
                        mImageView!!.addTag(tagModel)
                        return
                    }
                }
            } else if (requestCode == RESULT_EDIT_LOOK) {
                // The editor's data is passed straight back to this activity's caller, and this
                // screen closes.
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }
    }

    companion object {

        /**
         * These are the request codes that onActivityResult uses to tell the picker apart from the
         * edit or post screen.
         */
        var RESULT_SELECT_USING_ITEM = 1
        var RESULT_EDIT_LOOK = 2
    }
}
