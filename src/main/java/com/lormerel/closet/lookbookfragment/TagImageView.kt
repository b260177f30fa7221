/*
 * Shows an image with a layer of clickable labels pinned at fractional positions over it. setImage
 * or setImageBitmap records the view size and rebuilds every tag. Each TagModel is turned into a
 * small FrameLayout holding a text rectangle and a rotated arrow. getDirection picks which side of
 * the point the label sits on so it stays inside the view. The tag layer can be shown or hidden,
 * and labels in delete mode carry a close icon that removes them.
 */
package com.lormerel.closet.lookbookfragment

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.nostra13.universalimageloader.core.ImageLoader
import com.lormerel.closet.Constants
import com.lormerel.closet.R
import com.lormerel.closet.closetfragment.SimpleClosetViewPagerActivity
import com.lormerel.closet.shopv2.SingleShopItemActivity

/**
 * Converts density-independent pixels to whole screen pixels for the given context's display.
 */
fun convertDpToPx(context: Context, dp: Int): Int {
    return Math.round(dp * context.resources.displayMetrics.density)
}

class TagImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Parallel lists: the view at index i in mTagViewList belongs to the model at index i in
     * mTagModelList. addTag and removeTag keep them aligned.
     */
    private val mTagModelList = ArrayList<TagModel>()
    private val mTagViewList = ArrayList<FrameLayout>()
    private val mContentLayout: FrameLayout
    private val mImageView: ImageView
    private var mWidth = 0
    private var mHeight = 0
    private var showTag = false

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.tag_imageview, this, true)
        mImageView = view.findViewById(R.id.imageview)
        mContentLayout = view.findViewById(R.id.tagsGroup)
        // Tags start hidden; callers reveal them with setShowTag or flipTag.
        setShowTag(false)
    }

    /**
     * The width and height are stored before setTagList, because getTagView scales each tag's
     * fractional x and y by them.
     */
    fun setImage(url: String, tagList: List<TagModel>, viewWidth: Int, viewHeight: Int) {
        ImageLoader.getInstance().displayImage(url, mImageView, Constants.UniversalImageLoaderOptions.POST_OPTIONS)
        mWidth = viewWidth
        mHeight = viewHeight
        setTagList(tagList)
    }

    fun setImageBitmap(bitmap: Bitmap, tagList: List<TagModel>, viewWidth: Int, viewHeight: Int) {
        mImageView.setImageBitmap(bitmap)
        mWidth = viewWidth
        mHeight = viewHeight
        setTagList(tagList)
    }

    fun setShowTag(flag: Boolean) {
        showTag = flag
        mContentLayout.visibility = if (showTag) VISIBLE else GONE
    }

    fun flipTag() {
        setShowTag(!showTag)
    }

    /**
     * Replaces rather than appends: all existing tag views and models are cleared first.
     */
    private fun setTagList(tagList: List<TagModel>) {
        val tags = ArrayList(tagList)
        clearTags()
        for (tagModel in tags) addTag(tagModel)
    }

    /**
     * Returns the internal list itself, so it also reflects later addTag and removeTag calls.
     */
    fun getTagList(): ArrayList<TagModel> {
        return mTagModelList
    }

    private fun clearTags() {
        mContentLayout.removeAllViews()
        mTagModelList.clear()
        mTagViewList.clear()
    }

    /**
     * These sizes are declared after the init block and are only set once it has run, so init must
     * not build any tag views.
     */
    private val arrowSize = convertDpToPx(context, 20)
    private val rectWidth = convertDpToPx(context, 100)
    private val rectHeight = convertDpToPx(context, 35)
    private val padding = convertDpToPx(context, 5)
    private val textPadding = convertDpToPx(context, 3)
    /**
     * Appends to both lists in the same order so the indices stay paired. The tag is positioned
     * using the current mWidth and mHeight.
     */
    fun addTag(model: TagModel) {
        mTagModelList.add(model)
        val frameLayout = getTagView(model)
        frameLayout.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        mContentLayout.addView(frameLayout)
        mTagViewList.add(frameLayout)
    }

    /**
     * The index is read before removal and used for both lists. With duplicates, indexOf and
     * remove both act on the first match. A model not present gives index -1, so mTagViewList[-1]
     * throws.
     */
    fun removeTag(model: TagModel) {
        val index = mTagModelList.indexOf(model)
        mTagModelList.remove(model)
        mContentLayout.removeView(mTagViewList[index])
        mTagViewList.removeAt(index)
    }

    /**
     * Checks run in a fixed priority order: right edge, then left edge, then bottom. Example: if
     * rectWidth plus padding came to 105 px and left is 80, then 80 - 105 < 0 and the label goes
     * RIGHT of the point.
     */
    private fun getDirection(left: Int, top: Int): DIRECTION {
        if (left - (rectWidth + padding) < 0) return DIRECTION.RIGHT
        if (mWidth - left - (rectWidth + padding) < 0) return DIRECTION.LEFT
        if (mHeight - top - (rectHeight + arrowSize + padding) < 0) return DIRECTION.TOP
        return DIRECTION.BELOW
    }

    private fun getTagView(model: TagModel): FrameLayout {
        // model.x and model.y are fractions of the view size. With mWidth 1000 and x 0.5, left is
        // 500.
        val left = (mWidth.toDouble() * model.x).toInt()
        val top = (mHeight.toDouble() * model.y).toInt()
        val direction = getDirection(left, top)
        var rectLeft = 0
        var rectTop = 0
        var arrowLeft = 0
        var arrowTop = 0

        val frameLayout = FrameLayout(context)

        val arrowLayout = RelativeLayout(context)
        arrowLayout.layoutParams = LinearLayout.LayoutParams(arrowSize, arrowSize)
        arrowLayout.background = ContextCompat.getDrawable(context, R.drawable.triangle_toward_up)

        val linearLayout = LinearLayout(context)
        linearLayout.layoutParams = LinearLayout.LayoutParams(rectWidth, rectHeight)
        linearLayout.background = ContextCompat.getDrawable(context, R.drawable.rectangle_white)
        linearLayout.orientation = LinearLayout.HORIZONTAL

        val textView = TextView(context)
        val lLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
        lLayoutParams.weight = 1f
        textView.layoutParams = lLayoutParams
        textView.setPadding(textPadding, textPadding, textPadding, textPadding)
        textView.background = null
        textView.ellipsize = TextUtils.TruncateAt.END
        textView.maxLines = 1
        textView.gravity = Gravity.CENTER
        textView.text = model.name
        textView.textSize = 12f
        textView.setTextColor(Color.BLACK)
        linearLayout.addView(textView)

        // In delete mode a close icon is added beside the text, and tapping it removes this tag
        // from both lists and the layer.
        if (model.deleteMode) {
            val deleteIcon = ImageView(context)
            deleteIcon.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
            deleteIcon.setPadding(textPadding, textPadding, textPadding, textPadding)
            deleteIcon.setImageResource(R.drawable.ic_close_black)
            deleteIcon.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    removeTag(model)
                }
            })
            linearLayout.addView(deleteIcon)
        }

        // Every case puts the arrow's square around or beside the point (left, top), then butts
        // the rectangle against the arrow with a one-pixel overlap. Example for BELOW with left
        // 500, top 300, arrowSize 20, rectWidth 100: arrowLeft is 490, arrowTop is 300, rectLeft
        // is 450 and rectTop is 319.
        when (direction) {
            DIRECTION.BELOW -> {
                arrowLeft = left - arrowSize / 2
                arrowTop = top
                rectLeft = left - rectWidth / 2
                rectTop = arrowTop + arrowSize - 1
                arrowLayout.rotation = 0f
            }
            DIRECTION.TOP -> {
                arrowLeft = left - arrowSize / 2
                arrowTop = top - arrowSize
                rectLeft = left - rectWidth / 2
                rectTop = arrowTop - rectHeight + 1
                arrowLayout.rotation = 180f
            }
            DIRECTION.LEFT -> {
                arrowLeft = left - arrowSize / 2
                arrowTop = top - arrowSize / 2
                rectLeft = arrowLeft - rectWidth + 1
                rectTop = top - rectHeight / 2
                arrowLayout.rotation = 90f
            }
            DIRECTION.RIGHT -> {
                arrowLeft = left - arrowSize / 2
                arrowTop = top - arrowSize / 2
                rectLeft = left + arrowSize / 2 - 1
                rectTop = top - rectHeight / 2
                arrowLayout.rotation = 270f
            }
        }
        (arrowLayout.layoutParams as LinearLayout.LayoutParams).leftMargin = arrowLeft
        (arrowLayout.layoutParams as LinearLayout.LayoutParams).topMargin = arrowTop

        (linearLayout.layoutParams as LinearLayout.LayoutParams).leftMargin = rectLeft
        (linearLayout.layoutParams as LinearLayout.LayoutParams).topMargin = rectTop

        // Tapping opens details only outside delete mode. closetId wins over productId, and if
        // both are null nothing happens.
        val listener = object : View.OnClickListener {
            override fun onClick(view: View) {
                if (!model.deleteMode) {
                    if (model.closetId != null) {
                        val intent = Intent(context, SimpleClosetViewPagerActivity::class.java)
                        // A single-element id list with POSITION 0 opens the closet pager on just
                        // this item.
                        intent.putStringArrayListExtra("CLOSET_ID_LIST", arrayListOf(model.closetId!!))
                        intent.putExtra("POSITION", 0)
                        context.startActivity(intent)
                    }
                    else if (model.productId != null) {
                        val intent = Intent(context, SingleShopItemActivity::class.java)
                        intent.putExtra("PRODUCT_ID", model.productId)
                        context.startActivity(intent)
                    }
                }
            }
        }
        // Arrow and rectangle share one listener, so a tap on either behaves the same.
        linearLayout.setOnClickListener(listener)
        arrowLayout.setOnClickListener(listener)

        frameLayout.addView(linearLayout)
        frameLayout.addView(arrowLayout)

        return frameLayout
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    /**
     * A touch listener set on this view is attached to the inner image view instead of the frame
     * itself.
     */
    override fun setOnTouchListener(l: View.OnTouchListener?) {
        mImageView.setOnTouchListener(l)
    }
}
