/*
 * A pass-through activity for tapped push notifications: onCreate hands its launch intent to
 * PushClickHandler, and the activity finishes itself as soon as it is paused.
 */
package com.quanovo.push

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import app.push.PushClickHandler
import com.quanovo.base.BaseActivity
import com.tencent.mars.xlog.CCLogger

class CPushActivity : BaseActivity() {

    @SuppressLint("ResourceAsColor")
    override fun onCreate(savedInstanceState: Bundle?) {
        window.statusBarColor = android.R.color.transparent
        super.onCreate(savedInstanceState)
        CCLogger.d("PushActivity", "onCreate: ..........")
        intent?.let {
            PushClickHandler.handleNotificationIntent(this, it)
        }
    }

    override fun onPause() {
        super.onPause()
        // Finishing here means this screen closes whenever anything else takes the foreground, so
        // the user never returns to it.
        finish()
    }

}
