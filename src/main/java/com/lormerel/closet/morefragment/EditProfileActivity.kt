/*
 * Lets the user edit their profile. It loads the user document named by the USER_ID extra, fills
 * the id, display name and photo fields, and lets the user pick a gallery image, which is cropped
 * square, scaled down and kept as a JPEG data URI. The finish menu item runs submitChange, which
 * checks the fields. If no id is registered yet, it first calls "idreg" and writes name and photo
 * only when that call returns; otherwise it writes them at once. withUserId and newUserPhoto carry
 * state from loading and picking through to submission.
 */
package com.lormerel.closet.morefragment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Bitmap.createScaledBitmap
import android.graphics.BitmapFactory.decodeFile
import android.os.Bundle
import android.provider.MediaStore.Images.Media
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.lormerel.closet.MainActivity
import com.lormerel.closet.R
import com.lormerel.closet.TrackingActivity
import com.lormerel.closet.social.SocialUtils
import com.lormerel.closet.social.SocialUtils.OnGetJsonObjectListener
import com.theartofdev.edmodo.cropper.CropImage

import de.hdodenhof.circleimageview.CircleImageView

import java.io.ByteArrayOutputStream

import kotlin.math.min

import org.json.JSONObject

class EditProfileActivity : TrackingActivity() {
    /**
     * Request code for the gallery pick, matched again in onActivityResult.
     */
    val RESULT_GALLERY = 10
    var profileImage: CircleImageView? = null
    var editUserId: EditText? = null
    var editDisplayName: EditText? = null
    /**
     * Becomes true only when the loaded document already holds a PID. The id field is then locked,
     * and submitChange skips id validation and registration.
     */
    var withUserId = false
    /**
     * Set only after a crop finishes, so submission writes profilePic only when a new photo was
     * chosen.
     */
    private var newUserPhoto: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setContentView(R.layout.activity_edit_profile)
        title = getString(R.string.action_edit_profile)

        profileImage = findViewById(R.id.profile_pic)
        editUserId = findViewById(R.id.edit_user_id)
        editDisplayName = findViewById(R.id.edit_display_name)
        val changeUserPhoto = findViewById<TextView>(R.id.change_user_photo)

        // The USER_ID extra must be present or the !! throws. If getUserRefById gives null,
        // nothing loads and the change-photo link never gets a listener.
        SocialUtils.getUserRefById(intent.getStringExtra("USER_ID")!!)?.apply {
            get().addOnCompleteListener { task: Task<DocumentSnapshot> ->
                var pid: String? = null
                var displayName: String? = null
                var photo: String? = null

                // A failed fetch or a missing document leaves all three values null, so the form
                // shows the id prompt and the default photo.
                if (task.isSuccessful && task.result!!.exists()) {
                    pid = task.result!!.data!!.get("PID") as String?
                    displayName = task.result!!.data!!.get("name") as String?
                    photo = task.result!!.get("profilePic") as String?
                }

                // A stored PID is shown but cannot be edited, because the field is made
                // unfocusable.
                if (pid != null){
                    editUserId!!.setHint(R.string.user_id_input_label)
                    editUserId!!.setText(pid)
                    editUserId!!.isFocusable = false
                    withUserId = true
                }else{
                    editUserId!!.setHint(R.string.user_id_input_hint)
                    editUserId!!.isFocusable = true
                    editUserId!!.requestFocus()
                }
                if (displayName != null)
                    editDisplayName!!.setText(displayName)
                if (photo != null)
                    profileImage!!.setImageBitmap(SocialUtils.decodeBase64Image(photo))
                else
                    profileImage!!.setImageResource(R.mipmap.default_user_photo)

                // The listener is attached only after the load completes, so the photo cannot be
                // changed before then.
                changeUserPhoto.setOnClickListener {
                    if (MainActivity.hasStorePermission(this@EditProfileActivity)) {
                        val intent = Intent(Intent.ACTION_PICK, Media.EXTERNAL_CONTENT_URI)
                        startActivityForResult(intent, RESULT_GALLERY)
                    }
                    else
                        MainActivity.alertPermission(this@EditProfileActivity)
                }
             }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.edit_image, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.edit_finish -> {
                submitChange()
                return true
            }
        }
        // Every other item is also reported as handled.
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RESULT_GALLERY) {
                data?.let {
                    // The picked image goes to the cropper at a 1:1 ratio, so the square scaling
                    // below keeps its proportions.
                    CropImage.activity(data.data)
                            .setAspectRatio(1, 1)
                            .start(this)
                }
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && data != null) {
                val result = CropImage.getActivityResult(data)
                val imgUri = result.uri
                profileImage!!.setImageURI(imgUri)
                // The crop result's URI path is read directly as a file path by decodeFile.
                newUserPhoto = convertImageToBase64(imgUri.path!!)
            }
        }
    }

    private fun convertImageToBase64(fileName: String): String {
        val maxWidth = 256
        val image = decodeFile(fileName)

        // The condition holds only when the width exceeds 256, and the width sets both output
        // sides. A 1024x1024 crop becomes 256x256, while a 200-pixel-wide image is kept unscaled.
        val userUserPhoto = if (image.width > min(maxWidth, image.width))
                                createScaledBitmap(
                                    image,
                                    min(maxWidth, image.width),
                                    min(maxWidth, image.width),
                                    false
                                )
                            else image

        val baos = ByteArrayOutputStream()
        // JPEG at quality 80. Base64.DEFAULT inserts line breaks into the encoded text.
        userUserPhoto.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        val byteArrayImage = baos.toByteArray()

        return "data:image/jpeg;base64," + Base64.encodeToString(byteArrayImage, Base64.DEFAULT)
    }

    private fun submitChange() {
        val displayName = editDisplayName!!.text.toString().trim()
        val userId = editUserId!!.text.toString().trim()

        // An empty name after trimming is rejected before any id check or write.
        if (displayName.isEmpty()) {
            Toast.makeText(this, getString(R.string.alert_display_name_invalid), Toast.LENGTH_SHORT).show()
            return
        }

        // The id rules apply only when no PID exists yet. An id over 20 characters fails first.
        // The regex needs at least one character, so an empty id fails too: "abc_1" fails and
        // "abc1" passes.
        if (!withUserId) {
            if (userId.length > 20) {
                Toast.makeText(this, getString(R.string.alert_user_id_too_long), Toast.LENGTH_SHORT).show()
                return
            } else if (!(Regex("^[0-9a-zA-Z]+$").matches(userId))) {
                // User ID can be only alphabet or numeric.
                Toast.makeText(
                        this,
                        getString(R.string.alert_user_id_invalid),
                        Toast.LENGTH_SHORT
                ).show()
                return
            }
            // The name and photo writes wait for the registration reply, so nothing is saved if
            // the call fails.
            SocialUtils.callWithUserAsync(
                    "idreg",
                    mapOf("pid" to userId),
                    object : OnGetJsonObjectListener {
                        override fun onSuccess(result: JSONObject?) {
                            if (result != null) {
                                // The Result value decides success: a missing or null Result means
                                // the id is taken. A null result does nothing, leaving the screen
                                // open with no message.
                                if (!result.isNull("Result")) {
                                    SocialUtils.getUserRef()!!.update(mapOf("name" to displayName))
                                    if (newUserPhoto != null)
                                        SocialUtils.getUserRef()!!.update(mapOf("profilePic" to newUserPhoto))
                                    setResult(Activity.RESULT_OK)
                                    logEventWithString(
                                            "Social",
                                            "Register User Id",
                                            "pid",
                                            userId
                                    )
                                    // The screen closes only after registration succeeds. On a
                                    // taken id or a failure, it stays open for another attempt.
                                    finish()
                                } else {
                                    Toast.makeText(
                                            this@EditProfileActivity,
                                            getString(R.string.alert_user_id_taken),
                                            Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }
                        override fun onFailed(error: Any?) {
                            Toast.makeText(this@EditProfileActivity, "Failed", Toast.LENGTH_SHORT).show()
                        }
                    }
            )
        } else {
            // With an id already registered, both writes are started and the screen finishes
            // without waiting for them to complete.
            SocialUtils.getUserRef()!!.update(mapOf("name" to displayName))
            if (newUserPhoto != null)
                SocialUtils.getUserRef()!!.update(mapOf("profilePic" to newUserPhoto))
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
