/*
 * Shows the saved looks as a grid and lets the user add, filter, select, edit and delete them.
 * onCreateView builds the toolbar, the grid and the floating buttons, loads items through
 * LookItem.filterItems with the current LookParams, and registers a Realm change listener that
 * reloads the list whenever the database changes. The buttons start pickers or the camera with
 * request codes, and onActivityResult sends each result on to the tagging, batch-edit or refine
 * screens. setSelectMode swaps the toolbar menu and the adapter mode together, and onBackPressed
 * leaves select mode and reports whether it used the press. The pending camera photo URI is kept
 * in the saved-state bundle so it is still there after the fragment is recreated.
 */
package com.lormerel.closet.lookbookfragment

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import com.github.clans.fab.FloatingActionButton
import com.lormerel.closet.Constants
import com.lormerel.closet.MainActivity
import com.lormerel.closet.R
import com.lormerel.closet.calendarfragment.CalendarActivity
import com.lormerel.closet.database.LookItem
import com.lormerel.closet.database.LookParams
import com.lormerel.closet.shuffleactivity.ShuffleRuleListActivity

import io.realm.Realm

import java.io.File

import me.nereo.multi_image_selector.MultiImageSelectorActivity

class LookBookFragment : Fragment() {
    /**
     * Request codes for startActivityForResult. onActivityResult compares against them, so each
     * must differ from the others and from RESULT_GALLERY.
     */
    val RESULT_MULTI_GALLERY = 1
    val RESULT_CAMERA = 2
    val RESULT_LOOK_REFINE_ACTIVITY = 3
    val RESULT_BATCH_EDIT = 4

    private var mLookParams : LookParams? = null

    private var mFABHintView : FrameLayout? = null

    private var mLookItemList : List<LookItem>? = null
    /**
     * Request code for the single-image gallery pick. Other classes can read it but not set it,
     * and this class never assigns it, so it stays 0.
     */
    var RESULT_GALLERY: Int = 0
        private set
    /**
     * URI string of the temp file given to the camera. It is written to the saved state so the
     * RESULT_CAMERA branch can still find it if the fragment is recreated while the camera is
     * open.
     */
    private var mCurrentPhotoUriPath: String? = null
    private var mToolbar : Toolbar? = null

    /**
     * True while the toolbar shows the selection menu. onBackPressed checks it to decide whether
     * to consume the press.
     */
    var mSelectMode = false
    private var mAdapter : LookImageRecyclerViewAdapter ? = null
    private var realm : Realm ? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            mCurrentPhotoUriPath = savedInstanceState.getString("CURRENT_PHOTO_URI_PATH")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("CURRENT_PHOTO_URI_PATH", mCurrentPhotoUriPath)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_lookbook, container, false)

        mToolbar = view.findViewById(R.id.toolbar)
        mToolbar!!.title = getString(R.string.look_book)

        mFABHintView = view.findViewById(R.id.hint_view)

        val recyclerView: RecyclerView = view.findViewById(R.id.look_book_recycler_view)
        recyclerView.setHasFixedSize(true)
        // The column count comes from Constants and is fixed when the layout manager is created.
        val gridSize = Constants.getGridSize(activity)
        recyclerView.layoutManager = GridLayoutManager(activity, gridSize)

        // Starts with the filter built by LookParams(true). A result from the refine screen
        // replaces it.
        mLookParams = LookParams(true)
        // This must come after mFABHintView is found and before the adapter is assigned.
        // loadLookItems sets the hint's visibility and creates mAdapter on its first call.
        loadLookItems()

        recyclerView.adapter = mAdapter

        var fab: FloatingActionButton = view.findViewById(R.id.add_collage_look)
        fab.setOnClickListener{
            val intent = Intent(activity, AddLookBookActivity::class.java)
            startActivity(intent)
        }

        val shuffle_fab: FloatingActionButton = view.findViewById(R.id.shuffle_look_book)
        shuffle_fab.setOnClickListener{
            val intent = Intent(activity, ShuffleRuleListActivity::class.java)
            startActivity(intent)
        }

        fab = view.findViewById(R.id.add_from_gallery)
        fab.setOnClickListener{
            if (MainActivity.hasStorePermission(activity!!)) {
                val photoPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                startActivityForResult(photoPickerIntent, RESULT_GALLERY)
            } else {
                MainActivity.alertPermission(activity!!)
            }
        }

        fab = view.findViewById(R.id.add_multi_from_gallery)
        fab.setOnClickListener {
            if (MainActivity.hasStorePermission(activity!!)) {
                val multi_photoPickerIntent = Intent(activity, MultiImageSelectorActivity::class.java)
                multi_photoPickerIntent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, false)
                // Allows up to 9 images and hides the camera tile in the picker.
                multi_photoPickerIntent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 9)
                multi_photoPickerIntent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_MULTI);
                startActivityForResult(multi_photoPickerIntent, RESULT_MULTI_GALLERY)
            } else {
                MainActivity.alertPermission(activity!!)
            }
        }

        fab = view.findViewById(R.id.add_from_camera)
        fab.setOnClickListener {
            if (MainActivity.hasStorePermission(activity!!)) {
                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(activity!!.packageManager) != null) {
                    // Create the File where the photo should go
                    var photoURI: Uri? = null
                    try {
                        // The photo goes to a temp file in the app cache dir. Its name prefix
                        // comes from Constants.getNewWEBPImagePath, with an empty suffix.
                        val album_dir = activity!!.cacheDir
                        val photoFile = File.createTempFile(Constants.getNewWEBPImagePath(), "", album_dir)
                        // The authority is the package name plus ".provider", and it must match a
                        // FileProvider declared for the app.
                        photoURI = FileProvider.getUriForFile(activity!!,
                                activity!!.applicationContext.packageName + ".provider", photoFile)
                        // Stored before launch because the RESULT_CAMERA branch reads this field,
                        // not the returned intent.
                        mCurrentPhotoUriPath = photoURI!!.toString()
                    } catch (ex: Exception) {
                        // On failure photoURI stays null, so the camera is not started.
                        Log.e(javaClass.simpleName, "Exception when add from camera photo: " + ex.message)
                    }

                    // Continue only if the File was successfully created
                    if (photoURI != null) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                photoURI)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Lets the camera app read the content URI. Assigning flags replaces
                            // any flags set earlier on the intent.
                            takePictureIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        }
                        startActivityForResult(takePictureIntent, RESULT_CAMERA)
                    }
                }
            } else {
                MainActivity.alertPermission(activity!!)
            }
        }

        // This must run after loadLookItems, because setSelectMode dereferences mAdapter as well
        // as mToolbar.
        setSelectMode(false)

        realm = Realm.getDefaultInstance()
        // Any Realm change reloads the list. Changes made on other screens therefore appear
        // without their own result handling here.
        realm!!.addChangeListener { loadLookItems() }

        return view
    }

    override fun onDestroyView() {
        // Closes the Realm opened in onCreateView, which also ends the change listener attached to
        // it.
        realm!!.close()
        super.onDestroyView()
    }

    private fun loadLookItems() {
        // The list is filtered by the current mLookParams. An empty result shows the hint view and
        // a non-empty one hides it.
        mLookItemList = LookItem.filterItems(mLookParams)
        mFABHintView!!.visibility = if (mLookItemList!!.size == 0) View.VISIBLE else View.GONE
        // The first call creates the adapter. Later calls push the new list into the same adapter
        // so the RecyclerView keeps its instance.
        if (mAdapter == null) {
            mAdapter = LookImageRecyclerViewAdapter(activity, mLookItemList)
        } else {
            mAdapter!!.setItems(mLookItemList)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RESULT_GALLERY) {
                //Add image from gallery
                if (data != null) {
                    // The picked content URI is passed on as a string under IMAGE_PATH, the same
                    // key the camera branch uses.
                    val imagePath = data.data
                    val intent = Intent(activity, TagItemActivity::class.java)
                    intent.putExtra("IMAGE_PATH", imagePath.toString())
                    startActivity(intent)
                }
            } else if (requestCode == RESULT_MULTI_GALLERY) {
                //Add multiple images from gallery to store
                if (data != null) {
                    val paths = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT)
                    val intent = Intent(activity, BatchEditLookActivity::class.java)
                    intent.putStringArrayListExtra("IMAGE_PATH_LIST",
                            paths)
                    startActivity(intent)
                }
            } else if (requestCode == RESULT_CAMERA) {
                // This is null when no temp file was created and the fragment was not restored
                // with a path.
                if (mCurrentPhotoUriPath != null) {
                    val intent = Intent(activity, TagItemActivity::class.java)
                    intent.putExtra("IMAGE_PATH", mCurrentPhotoUriPath)
                    startActivity(intent)
                }
            } else if (requestCode == RESULT_LOOK_REFINE_ACTIVITY) {
                //load look items here or from realm listener.
                if (data != null) {
                    // The refine screen returns its filter as a string under the same key sent
                    // with mLookParams!!.toString(), and LookParams is rebuilt from it.
                    mLookParams = LookParams(data.getStringExtra("LOOK_PARAMS"))
                    loadLookItems()
                }
            } else if (requestCode == RESULT_BATCH_EDIT) {
                // After a batch edit this only leaves select mode. The list itself is refreshed by
                // the Realm listener.
                onBackPressed()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.look_book_fragment_select -> {
                setSelectMode(true)
                mAdapter!!.enableSelectMode()
                mAdapter!!.updateTitle()
                return true
            }

            R.id.look_book_fragment_select_all -> {
                mAdapter!!.selectAll()
                return true
            }
            R.id.look_book_fragment_select_delete -> {
                val selectedItems = mAdapter!!.getSelectedItems()
                if (selectedItems.isEmpty()) {
                    Toast.makeText(activity, R.string.alert_select_one, Toast.LENGTH_SHORT).show()
                } else {
                    var alert_message = getString(R.string.alert_delete_look_count)
                    var itemCount = selectedItems.size
                    // The selected count is substituted into the localized message template. For
                    // example, 3 items fill its placeholder with 3.
                    alert_message = String.format(alert_message, itemCount)
                    AlertDialog.Builder(activity)
                            .setMessage(alert_message)
                            .setPositiveButton(getString(R.string.delete_positive_button), { dialog, _ ->
                                //first delete the image file, then delete item from db
                                for (item in selectedItems) {
                                    val filePath = Constants.getImageAbsolutePath(activity, item.imagepath)
                                    File(filePath).delete()
                                    LookItem.deleteItemById(item.lookId)
                                }
                                dialog.dismiss()
                                // Leaves select mode once the deletion is done.
                                onBackPressed()
                            })
                            .setNegativeButton(getString(R.string.delete_negative_button), { dialog, _ -> dialog.dismiss() })
                            .create()
                            .show()
                }
                return true
            }
            R.id.look_book_fragment_select_edit -> {

                //get selected items
                val selectedIds = ArrayList<String>()
                // Only the lookId of each selected item is sent to the batch editor.
                for (item in mAdapter!!.getSelectedItems()) {
                    selectedIds.add(item.lookId)
                }

                if (selectedIds.isEmpty()) {
                    Toast.makeText(activity, R.string.alert_select_one, Toast.LENGTH_SHORT).show()
                } else {
                    val intent = Intent(activity, BatchEditLookActivity::class.java)
                    intent.putStringArrayListExtra("LOOK_ID_LIST", selectedIds)
                    // Uses RESULT_BATCH_EDIT so the returning result takes the fragment out of
                    // select mode.
                    startActivityForResult(intent, RESULT_BATCH_EDIT)
                }

                return true
            }
            R.id.look_book_fragment_calendar -> {
                //launch calendar activity to show look items calendar
                val intent = Intent(activity, CalendarActivity::class.java)
                startActivity(intent)
                return true
            }

            R.id.look_book_fragment_refine -> {
                val intent = Intent(activity, LookBookRefineActivity::class.java)
                // The current filter travels as its string form, which the refine screen returns
                // under the same key.
                intent.putExtra("LOOK_PARAMS", mLookParams!!.toString())
                startActivityForResult(intent, RESULT_LOOK_REFINE_ACTIVITY)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    fun setSelectMode(isSelectMode: Boolean) {
        mSelectMode = isSelectMode
        // Clears the menu before inflating. Otherwise items from both menu resources would pile up
        // on repeated switches.
        mToolbar!!.menu.clear()
        if (mSelectMode) {
            mToolbar!!.inflateMenu(R.menu.lookbook_fragment_select)
            // Keeps the adapter's mode in step with the menu that is showing.
            mAdapter!!.enableSelectMode()
        } else {
            mToolbar!!.inflateMenu(R.menu.lookbook_fragment)
            mAdapter!!.disableSelectMode()
        }

        // The listener is set again on each switch, sending toolbar clicks to
        // onOptionsItemSelected because this toolbar is not the activity's action bar.
        mToolbar!!.setOnMenuItemClickListener { item -> onOptionsItemSelected(item) }
    }

    fun setToolbarTitle(title: String) {
        mToolbar!!.title = title
    }

    /**
     * Returns true when the press was used to leave select mode, and false when nothing was
     * handled here.
     */
    fun onBackPressed(): Boolean {
        if (mSelectMode) {
            setSelectMode(false)
            return true
        }
        return false
    }
}
