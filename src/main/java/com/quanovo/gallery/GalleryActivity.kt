/*
 * Shows a transparent activity that opens the system content picker for images. It hands the
 * chosen image's path to pathCallback, or null when nothing is chosen. The picked content is
 * copied into a cache file on a worker thread, and then the activity finishes. onPause and
 * onResume together catch a return from the picker with no result: if nothing has arrived 300 ms
 * after resuming, the pick is treated as cancelled.
 */
package com.quanovo.gallery

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread

/**
 * 在android拉起一次空页面调用系统相册
 */
class GalleryActivity : Activity() {

    private var paused = false  //页面是否paused
    private var resultReceived = false  //相册选定结果是否收到
    private val requestCode = 1001  //request code
    private val handler = Handler(Looper.getMainLooper())

    /**
     * 获取创建一个临时文件的信息
     */
    private fun createTempFile(): File {
        // Uses the external cache dir only when storage is emulated and that dir exists, otherwise
        // the internal cache. Files go under flutter_photo and are named by the current
        // millisecond, e.g. 123456.jpg.
        val isEmulated = Environment.isExternalStorageEmulated()
        val filename = System.currentTimeMillis().toString() + ".jpg"
        val dir = if (isEmulated && externalCacheDir != null) {
            externalCacheDir!!
        } else {
            cacheDir
        }
        val dirFile = File(dir, "flutter_photo")
        dirFile.mkdirs()
        return File(dirFile, filename)
    }

    private fun isResultReceived() : Boolean {
        return resultReceived
    }

    /**
     * 解析相册的选定信息结果
     */
    private fun handleResult(resultCode: Int, data: Intent?) {
        // A cancelled pick or missing data gives a null uri, which finishes with null at once.
        val uri = if (data == null || resultCode != Activity.RESULT_OK) {
            null
        } else {
            data.data
        }

        if (uri == null) {
            finishWithResult(null)
            return
        }

        // The copy runs off the main thread, so pathCallback is invoked from this worker thread.
        thread {
            val inputStream = contentResolver.openInputStream(uri) ?: run {
                finishWithResult(null)
                return@thread
            }
            try {
                val file = createTempFile()
                if (file.exists()) {
                    file.delete()
                }
                val fileOutputStream = FileOutputStream(file)
                val buffer = ByteArray(1024)
                var length = inputStream.read(buffer)
                // read returns -1 at end of stream, which ends the loop.
                while (length >= 0) {
                    fileOutputStream.write(buffer, 0, length)
                    length = inputStream.read(buffer)
                }
                fileOutputStream.close()
                inputStream.close()
                finishWithResult(file)
            } catch (e: Exception) {
                e.printStackTrace()
                finishWithResult(null)
            }
        }
    }

    private fun launchPicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
        }
        startActivityForResult(intent, requestCode)
    }

    private fun finishWithResult(file: File?) {
        // Reports before finishing. pathCallback is a shared companion field, so whichever
        // callback was set last receives the path.
        pathCallback.invoke(file?.path)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // onActivityResult is delivered before onResume, so setting the flag and clearing queued
        // runnables here keeps the 300 ms fallback from also finishing with null.
        resultReceived = true
        handler.removeCallbacksAndMessages(null)
        handleResult(resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.transparent_activity)
        launchPicker()
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onResume() {
        super.onResume()
        // Only a resume that follows a pause schedules the check, so the first resume after
        // onCreate does not.
        if (paused) {

            //延迟300毫秒后仍未收到相册结果，则按未选择处理
            handler.postDelayed({
                if (!isFinishing && !isDestroyed && !isResultReceived()) {
                    finishWithResult(null)
                }
            }, 300)
            paused = false
        }
    }

    companion object {
        //选定图片路径的回调，未选定时回调null
        var pathCallback : (path: String?) -> Unit = {}
    }
}
