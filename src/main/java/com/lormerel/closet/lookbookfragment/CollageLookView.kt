/*
 * Hosts a square collage editor made of a LookBookImageView canvas and a hint label, and shows the
 * hint only while the canvas holds no items. Closet or product images are decoded, fitted into a
 * box given as fractions of the screen width, and appended to the canvas's itemViews with a
 * scale-and-translate matrix; addItemList chooses the boxes by item count. Saved looks are rebuilt
 * from stored child items sorted by zIndex. The canvas can be exported as child items with
 * normalised position, size, rotation and flip, as centre points, or as a square bitmap.
 * initialize must run before any placement or export, since every coordinate is scaled by the
 * stored width.
 */
package com.lormerel.closet.lookbookfragment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.lormerel.closet.Constants
import com.lormerel.closet.R
import com.lormerel.closet.database.ClosetItem
import com.lormerel.closet.database.CombineLookChildItem
import com.lormerel.closet.database.LookItem
import com.lormerel.closet.database.TagLookChildItem
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.HashMap
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Keeps no item list of its own: the items, the current item and the drawing live in the
 * LookBookImageView, which this view fills and reads back.
 */
class CollageLookView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Kept here as well as on the canvas, so that adding an item from this view can report that
     * the new item took focus.
     */
    private var mCollageLookFocusChangeListener: OnCollageLookFocusChangeListener? = null

    private val mImageView: LookBookImageView
    private val mHintView: TextView

    /**
     * Screen width in pixels, set by initialize and 0 until then; every fraction-to-pixel
     * conversion below multiplies or divides by it.
     */
    private var mWidth = 0

    init {

        // Inflating with this view as root attaches the layout's children to this FrameLayout,
        // which the findViewById calls below rely on.
        val mInflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mInflater.inflate(R.layout.collage_look_view, this)
        mImageView = findViewById(R.id.collage_image_view)
        mHintView = findViewById(R.id.collage_hint_view)
    }

    /**
     * The canvas reports its own focus changes, while addItem and addProductItem signal focus
     * through the stored copy.
     */
    fun setOnCollageLookFocusChangeListener(listener: OnCollageLookFocusChangeListener) {
        mCollageLookFocusChangeListener = listener
        mImageView.setOnCollageLookFocusChangeListener(listener)
    }

    /**
     * Call after every change to itemViews that this view makes, so the hint shows exactly when
     * the canvas is empty.
     */
    private fun onItemCountChanged() {
        if (mImageView.itemViews.size == 0) {
            mHintView.visibility = View.VISIBLE
        } else {
            mHintView.visibility = View.GONE
        }
    }

    fun getItemCount(): Int {
        return mImageView.itemViews.size
    }

    /**
     * widthPixels is the full display width, so the collage square is as wide as the screen.
     */
    fun initialize() {
        val displayMetrics = context.resources.displayMetrics
        mWidth = displayMetrics.widthPixels

        mImageView.initialize()
    }

    /**
     * Appends to the items already on the canvas rather than replacing them; children whose closet
     * item or image can't be loaded are left out by extractViews.
     */
    fun initializeWithLookItem(lookItem: LookItem) {
        mImageView.itemViews.addAll(extractViews(context, lookItem))
        onItemCountChanged()
    }

    /**
     * targetCorner gives the box's top-left corner and targetScale its width and height, both as
     * fractions of mWidth. The image is scaled uniformly to fit inside the box and centred along
     * the axis that has slack. If decoding fails, nothing is added and no listener fires.
     */
    private fun addItem(closetItem: ClosetItem, targetCorner: FloatArray, targetScale: FloatArray, shouldSetCurrent: Boolean) {
        val imagePath = Constants.getImageAbsolutePath(context, closetItem.imagepath)
        val image = BitmapFactory.decodeFile(imagePath)
        if (image != null) {
            val imageWidth = image.width
            val imageHeight = image.height

            // Both axes scale by mWidth because the collage is a square as wide as the screen.
            var xStart = targetCorner[0] * mWidth
            var yStart = targetCorner[1] * mWidth

            val boxWidth = targetScale[0] * mWidth
            val boxHeight = targetScale[1] * mWidth

            // Example with mWidth 1000, a 375x750 box and a 500x500 image: x ratio 0.75, y ratio
            // 1.5, so 0.75 is kept, the image becomes 375x375 and yStart moves down by (750 - 375)
            // / 2 = 187.5.
            var finalRatio = boxWidth / imageWidth
            val yRatio = boxHeight / imageHeight

            if (finalRatio > yRatio) {
                finalRatio = yRatio
                xStart += (boxWidth - imageWidth * finalRatio) / 2
            } else {
                yStart += (boxHeight - imageHeight * finalRatio) / 2
            }

            // postScale before postTranslate scales about the origin first, so the translation
            // stays in unscaled screen pixels.
            val matrix = Matrix()
            matrix.postScale(finalRatio, finalRatio)
            matrix.postTranslate(xStart, yStart)

            val itemView = LookBookImageView.ItemView(closetItem.closetId, image, matrix, closetItem.imagepath)
            mImageView.itemViews.add(itemView)
            // Each call overwrites imageClicked, so in a batch only the last call, passed true,
            // leaves it set.
            mImageView.imageClicked = shouldSetCurrent
            if (shouldSetCurrent) {
                mCollageLookFocusChangeListener?.onItemGetFocus()
            }
            mImageView.invalidate()

            onItemCountChanged()
        }
    }

    /**
     * Uses the same fitting as addItem, with the centred half-size box. productId, name and
     * imagePath must be non-null or the !! throws, and the new item always takes focus.
     */
    fun addProductItem(productItem: LookBookImageView.ProductItem) {
        val image = BitmapFactory.decodeFile(productItem.imagePath)
        if (image != null) {
            val imageWidth = image.width
            val imageHeight = image.height

            // The box runs from 0.25 to 0.75 of the width on both axes, centred in the square.
            val targetCorner = floatArrayOf(0.25f, 0.25f)
            val targetScale = floatArrayOf(0.5f, 0.5f)
            var xStart = targetCorner[0] * mWidth
            var yStart = targetCorner[1] * mWidth

            val boxWidth = targetScale[0] * mWidth
            val boxHeight = targetScale[1] * mWidth

            var finalRatio = boxWidth / imageWidth
            val yRatio = boxHeight / imageHeight

            if (finalRatio > yRatio) {
                finalRatio = yRatio
                xStart += (boxWidth - imageWidth * finalRatio) / 2
            } else {
                yStart += (boxHeight - imageHeight * finalRatio) / 2
            }

            val matrix = Matrix()
            matrix.postScale(finalRatio, finalRatio)
            matrix.postTranslate(xStart, yStart)

            val itemView = LookBookImageView.ItemView(
                productItem.productId!!, productItem.name!!, image, matrix, productItem.imagePath!!
            )
            mImageView.itemViews.add(itemView)
            mImageView.imageClicked = true
            mCollageLookFocusChangeListener?.onItemGetFocus()
            mImageView.invalidate()

            onItemCountChanged()
        }
    }

    /**
     * A single item goes into the centred half-size box and takes focus.
     */
    fun addItem(closetItem: ClosetItem) {
        addItem(closetItem, floatArrayOf(0.25f, 0.25f), floatArrayOf(0.5f, 0.5f), true)
    }

    /**
     * Two items share tall halves. Three use a tall left column plus two quarters, four a 2x2
     * grid, five and six a three-column grid and seven to nine a 3x3 grid. Only the last item
     * added takes focus. An empty list or more than nine items adds nothing.
     */
    fun addItemList(closetItemList: List<ClosetItem>) {
        val size = closetItemList.size
        if (size == 1) {
            addItem(closetItemList[0])
        } else if (size == 2) {
            addItem(closetItemList[0], fourLeftTop, twoScale, false)
            addItem(closetItemList[1], fourRightTop, twoScale, true)
        } else if (size == 3) {
            addItem(closetItemList[0], fourLeftTop, twoScale, false)
            addItem(closetItemList[1], fourRightTop, fourScale, false)
            addItem(closetItemList[2], fourRightBottom, fourScale, true)
        } else if (size == 4) {
            addItem(closetItemList[0], fourLeftTop, fourScale, false)
            addItem(closetItemList[1], fourLeftBottom, fourScale, false)
            addItem(closetItemList[2], fourRightTop, fourScale, false)
            addItem(closetItemList[3], fourRightBottom, fourScale, true)
        } else if (size == 5) {
            addItem(closetItemList[0], sixLeftTop, threeScale, false)
            addItem(closetItemList[1], sixMiddleTop, sixScale, false)
            addItem(closetItemList[2], sixMiddleBottom, sixScale, false)
            addItem(closetItemList[3], sixRightTop, sixScale, false)
            addItem(closetItemList[4], sixRightBottom, sixScale, true)
        } else if (size == 6) {
            addItem(closetItemList[0], sixLeftTop, sixScale, false)
            addItem(closetItemList[1], sixLeftBottom, sixScale, false)
            addItem(closetItemList[2], sixMiddleTop, sixScale, false)
            addItem(closetItemList[3], sixMiddleBottom, sixScale, false)
            addItem(closetItemList[4], sixRightTop, sixScale, false)
            addItem(closetItemList[5], sixRightBottom, sixScale, true)
        } else if (size == 7 || size == 8 || size == 9) {
            addItem(closetItemList[0], nineLeftTop, nineScale, false)
            addItem(closetItemList[1], nineLeftMiddle, nineScale, false)
            addItem(closetItemList[2], nineLeftBottom, nineScale, false)
            addItem(closetItemList[3], nineMiddleTop, nineScale, false)
            addItem(closetItemList[4], nineMiddleMiddle, nineScale, false)
            addItem(closetItemList[5], nineMiddleBottom, nineScale, false)
            if (size == 7) {
                addItem(closetItemList[6], nineRightTop, nineScale, true)
            } else if (size == 8) {
                addItem(closetItemList[6], nineRightTop, nineScale, false)
                addItem(closetItemList[7], nineRightMiddle, nineScale, true)
            } else {
                addItem(closetItemList[6], nineRightTop, nineScale, false)
                addItem(closetItemList[7], nineRightMiddle, nineScale, false)
                addItem(closetItemList[8], nineRightBottom, nineScale, true)
            }
        }
    }

    /**
     * Drops off-canvas items first, then exports each remaining item keyed by closetId plus "#"
     * plus its index, so clones of one closet item get distinct keys. Values are normalised by
     * mWidth, and the index becomes zIndex so extractViews restores the stacking order.
     */
    fun getCombineChildItemMap(): HashMap<String, CombineLookChildItem> {
        filterOutImages()
        val result = HashMap<String, CombineLookChildItem>()
        for (i in mImageView.itemViews.indices) {
            val itemView = mImageView.itemViews[i]
            val values = FloatArray(9)
            val image = itemView.image
            // A flipped item is stored as its unflipped placement plus scaleX -1, and toMatrix
            // mirrors it back about its centre; so the flip is undone here about that centre.
            val matrix = Matrix(itemView.matrix)
            if (itemView.flipped) {
                val centre = floatArrayOf(image!!.width / 2f, image.height / 2f)
                matrix.mapPoints(centre)
                matrix.postScale(-1f, 1f, centre[0], centre[1])
            }
            matrix.getValues(values)
            val item = CombineLookChildItem()
            item.closetId = itemView.closetId
            item.closetItemID = itemView.closetId + "#" + i
            // values[2] and values[5] are the matrix translation, i.e. where the image's top-left
            // corner lands.
            item.left = (values[2] / mWidth).toDouble()
            item.top = (values[5] / mWidth).toDouble()
            // The length of the first column of the rotate-scale part gives the uniform scale
            // whatever the rotation: a 2x scale turned 90 degrees has values[0] 0 and values[3] 2,
            // giving 2.
            val scaleX = sqrt((values[0] * values[0] + values[3] * values[3]).toDouble()).toFloat()
            item.width = (scaleX * image!!.width / mWidth).toDouble()
            item.height = (scaleX * image.height / mWidth).toDouble()
            // Rotation is atan2 of the MSKEW_X and MSCALE_X entries, rounded to whole degrees.
            item.rotate = Math.round(Math.toDegrees(atan2(values[1].toDouble(), values[0].toDouble()))).toDouble()
            item.zIndex = i
            // -1 marks a horizontal flip; extractViews reads it back to set flipped.
            item.scaleX = if (itemView.flipped) -1 else 1
            result[item.closetItemID] = item
        }
        return result
    }

    /**
     * Closet ids of the items left after off-canvas ones are removed, in stacking order, with
     * repeats for cloned items; the !! throws for an item without a closetId.
     */
    val usedClosetIds: ArrayList<String>
        get() {
            filterOutImages()
            val result = ArrayList<String>()
            for (i in mImageView.itemViews.indices) {
                val itemView = mImageView.itemViews[i]
                result.add(itemView.closetId!!)
            }
            return result
        }

    /**
     * get the item list of the clothes in the look, each item
     * positioned at the center of its image on the widget
     * @return a list of child items.
     */
    val collageLookItemList: List<TagLookChildItem>
        get() {
            // Positions are normalised by mWidth on both axes, like the other exports.
            filterOutImages()
            val result = ArrayList<TagLookChildItem>()
            for (i in mImageView.itemViews.indices) {
                val itemView = mImageView.itemViews[i]
                val item = TagLookChildItem()
                item.productId = itemView.productId
                item.closetId = itemView.closetId
                item.text = itemView.name
                val image = itemView.image
                // left is the center of the item: the image centre mapped through its matrix, so
                // rotated and flipped items are placed right too
                val centre = floatArrayOf(image!!.width / 2f, image.height / 2f)
                itemView.matrix.mapPoints(centre)
                item.left = (centre[0] / mWidth).toDouble()
                item.top = (centre[1] / mWidth).toDouble()
                result.add(item)
            }
            return result
        }

    /**
     * Every export calls this first, so their results agree. It changes the canvas itself, so
     * reading an export also removes items from what is drawn.
     */
    private fun filterOutImages() {

        val imageToRemoveList = ArrayList<LookBookImageView.ItemView>()
        for (itemView in mImageView.itemViews) {
            if (isImageOutView(itemView)) {
                imageToRemoveList.add(itemView)
            }
        }
        mImageView.itemViews.removeAll(imageToRemoveList)
    }

    /**
     * An item counts as out only when all four of its mapped corners lie outside the square and
     * all four square corners, mapped back into image space, lie outside the image. The second
     * test keeps an item larger than the square that covers it, even though all its corners lie
     * outside.
     */
    private fun isImageOutView(itemView: LookBookImageView.ItemView): Boolean {
        val image = itemView.image
        val w = image.width
        val h = image.height
        val topLeft = floatArrayOf(0f, 0f)
        val topRight = floatArrayOf(w.toFloat(), 0f)
        val bottomLeft = floatArrayOf(0f, h.toFloat())
        val bottomRight = floatArrayOf(w.toFloat(), h.toFloat())
        itemView.matrix.mapPoints(topLeft)
        itemView.matrix.mapPoints(topRight)
        itemView.matrix.mapPoints(bottomLeft)
        itemView.matrix.mapPoints(bottomRight)

        val isOutScreen = (isPointOutView(topLeft, mWidth, mWidth)
                && isPointOutView(topRight, mWidth, mWidth)
                && isPointOutView(bottomLeft, mWidth, mWidth)
                && isPointOutView(bottomRight, mWidth, mWidth))

        // check whether the view's corners all lie outside the image
        val screenW = mWidth.toFloat()
        val screenH = mWidth.toFloat()
        val topLeftP = floatArrayOf(0f, 0f)
        val topRightP = floatArrayOf(screenW, 0f)
        val bottomLeftP = floatArrayOf(0f, screenH)
        val bottomRightP = floatArrayOf(screenW, screenH)
        val inverse = Matrix()
        itemView.matrix.invert(inverse)
        inverse.mapPoints(topLeftP)
        inverse.mapPoints(topRightP)
        inverse.mapPoints(bottomLeftP)
        inverse.mapPoints(bottomRightP)
        val isOutBitmap = (isPointOutView(topLeftP, w, h)
                && isPointOutView(topRightP, w, h)
                && isPointOutView(bottomLeftP, w, h)
                && isPointOutView(bottomRightP, w, h))

        return isOutScreen && isOutBitmap
    }

    /**
     * Edges count as outside: a coordinate equal to 0, w or h makes the point out, so only
     * strictly interior points are inside.
     */
    private fun isPointOutView(p: FloatArray, w: Int, h: Int): Boolean {
        return (p[0] <= 0 || p[0] >= w
                || p[1] <= 0 || p[1] >= h)
    }

    /**
     * Renders the canvas into an mWidth-square ARGB bitmap with imageClicked cleared first. Wider
     * renders are downscaled to maxImageSaveSize square, e.g. 1440 px becomes 1024x1024.
     */
    fun getFinalImage(): Bitmap {
        var image = Bitmap.createBitmap(mWidth, mWidth, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image)
        mImageView.imageClicked = false
        mImageView.draw(canvas)
        canvas.save()
        canvas.restore()
        if (mWidth > maxImageSaveSize) {
            image = Bitmap.createScaledBitmap(
                image,
                maxImageSaveSize,
                maxImageSaveSize,
                false
            )
        }
        return image
    }

    /**
     * This and the following editing commands forward to the canvas, which decides which item is
     * current.
     */
    fun removeCurrentItem() {
        mImageView.removeCurrentItem()
    }

    fun flipCurrentItem() {
        mImageView.flipCurrentItem()
    }

    fun cloneCurrentItem() {
        mImageView.cloneCurrentItem()
    }

    fun autoCropCurrentItem() {
        mImageView.autoCropCurrentItem()
    }

    fun cutCurrentItem() {
        mImageView.cutCurrentItem()
    }

    fun setCutResult(resultPath: String) {
        mImageView.setCutResult(resultPath)
    }

    fun exitEditMode() {
        mImageView.exitEditMode()
    }

    companion object {
        private var maxImageSaveSize = 1024

        /**
         * Sorts child items by ascending zIndex, which restores the index order
         * getCombineChildItemMap wrote. Then it looks up each closet item, decodes its image and
         * rebuilds its matrix with toMatrix. Children with a missing closet item or image are
         * skipped, so the result can be shorter than the stored map; a null combineChildItems
         * throws.
         */
        private fun extractViews(context: Context, lookItem: LookItem): List<LookBookImageView.ItemView> {
            val childItems = ArrayList(lookItem.combineChildItems!!.values)
            Collections.sort(childItems, Comparator { lhs, rhs ->
                val result: Int
                if (lhs.zIndex < rhs.zIndex) {
                    result = -1
                } else if (lhs.zIndex > rhs.zIndex) {
                    result = 1
                } else
                    result = 0
                result
            })
            val results = ArrayList<LookBookImageView.ItemView>()
            for (childItem in childItems) {
                val closetItem = ClosetItem.getItemById(childItem.closetId) ?: continue
                val imagePath = Constants.getImageAbsolutePath(context, closetItem.imagepath)
                val image = BitmapFactory.decodeFile(imagePath)
                if (image != null) {
                    val imageHeight = image.height
                    val matrix = childItem.toMatrix(context, image.width, imageHeight)
                    val itemView = LookBookImageView.ItemView(childItem.closetId, image, matrix, closetItem.imagepath)
                    // scaleX -1 is the flip marker written by getCombineChildItemMap.
                    itemView.flipped = childItem.scaleX == -1
                    results.add(itemView)
                }

            }
            return results
        }

        /**
         * Layout boxes as fractions of mWidth: corners are top-left offsets, scales are width and
         * height. The four grid has 0.125 margins and 0.375 cells, so two cells span 0.125 to
         * 0.875. The nine grid has 0.25 cells at 0.06, 0.37 and 0.68, leaving 0.06 gaps.
         */
        private val fourLeftTop = floatArrayOf(0.125f, 0.125f)
        private val fourLeftBottom = floatArrayOf(0.125f, 0.5f)
        private val fourRightTop = floatArrayOf(0.5f, 0.125f)
        private val fourRightBottom = floatArrayOf(0.5f, 0.5f)
        private val fourScale = floatArrayOf(0.375f, 0.375f)
        private val twoScale = floatArrayOf(0.375f, 0.75f)
        private val sixLeftTop = floatArrayOf(0.125f, 0.125f)
        private val sixLeftBottom = floatArrayOf(0.125f, 0.5f)
        private val sixMiddleTop = floatArrayOf(0.375f, 0.125f)
        private val sixMiddleBottom = floatArrayOf(0.375f, 0.5f)
        private val sixRightTop = floatArrayOf(0.625f, 0.125f)
        private val sixRightBottom = floatArrayOf(0.625f, 0.5f)
        private val threeScale = floatArrayOf(0.25f, 0.75f)
        private val sixScale = floatArrayOf(0.25f, 0.375f)
        private val nineLeftTop = floatArrayOf(0.06f, 0.06f)
        private val nineLeftMiddle = floatArrayOf(0.06f, 0.37f)
        private val nineLeftBottom = floatArrayOf(0.06f, 0.68f)
        private val nineMiddleTop = floatArrayOf(0.37f, 0.06f)
        private val nineMiddleMiddle = floatArrayOf(0.37f, 0.37f)
        private val nineMiddleBottom = floatArrayOf(0.37f, 0.68f)
        private val nineRightTop = floatArrayOf(0.68f, 0.06f)
        private val nineRightMiddle = floatArrayOf(0.68f, 0.37f)
        private val nineRightBottom = floatArrayOf(0.68f, 0.68f)
        private val nineScale = floatArrayOf(0.25f, 0.25f)
    }
}
