/*
 * Downloads an image from a URL on a background thread, decodes it and saves it as WEBP at the
 * destination path. It then hands that path, or null on failure, to the listener on the main
 * thread.
 */
package com.lormerel.closet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask

import java.net.URL

class DownloadImageTask(val context: Context,
                        val src: String,
                        val dest: String,
                        val taskListener: DownloadImageTask.TaskListener):
        AsyncTask<Any, Any, String?>() {
    override fun doInBackground(vararg objects: Any): String? {
        try {
            val url = URL(src)
            val bitmap = url.openConnection().getInputStream().use { input ->
                BitmapFactory.decodeStream(input)
            }
            Constants.saveBitmapToFile(context, bitmap, dest, Bitmap.CompressFormat.WEBP)
        } catch (e: Exception) {
            // Any exception from connecting, reading, decoding or saving is reported to the
            // listener as a null result.
            return null
        }
        return dest
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        taskListener.onFinished(result)
    }

    interface TaskListener {
        fun onFinished(result: String?)
    }
}
