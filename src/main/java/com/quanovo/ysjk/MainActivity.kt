/*
 * Runs the main screen: a two-page ViewPager2 that only two tab views can switch. The first page
 * is a web view fragment, which receives forwarded activity results and back presses. Intents with
 * a data URI go to SchemeManager on creation and on each new intent, and a new intent may also
 * pick a tab. On resume, push is initialized once the privacy flag is stored. Until then a privacy
 * dialog is shown, and only one at a time.
 */
package com.quanovo.ysjk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import app.privacy.PrivacyDialog
import app.privacy.PrivacyDialog.PrivacyDialogListener
import app.push2.PushManager
import app.core.view.VisibilityManager
import app.scheme2.SchemeManager
import androidx.viewpager2.widget.ViewPager2
import com.quanovo.base.BaseActivity
import com.tencent.mars.xlog.CCLogger

class MainActivity : BaseActivity(), View.OnClickListener, VisibilityManager.VisibilityListener {
    lateinit var viewPager2: ViewPager2
    private var lastBackPressMillis: Long = 0
    lateinit var mActivity: Activity
    /**
     * Both helpers use the same private preferences file. getFlag reads false for any key that has
     * not been written yet.
     */
    private fun savePreference(context: Context, key: String?, value: Boolean) {
        val sharedPreferences = context.getSharedPreferences("causa_cloud_ble", MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    private fun getFlag(context: Context, key: String?): Boolean {
        val sharedPreferences = context.getSharedPreferences("causa_cloud_ble", MODE_PRIVATE)
        return sharedPreferences.getBoolean(key, false)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Relies on onCreate having set a FragmentAdapter. Results go to the web view fragment
        // whichever page is showing.
        val adapter = viewPager2.adapter as FragmentAdapter
        adapter.webViewFragment.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * True while a privacy dialog is open, so resuming during it does not create another dialog.
     * Both dialog callbacks clear it.
     */
    var privacyDialogShowing:Boolean = false
    override fun onBackPressed() {
        val currentItem = viewPager2.currentItem
        // On page 0 the web view gets the press first, and a true return from canGoBackWebView
        // consumes it.
        if (currentItem == 0){
            val adapter = viewPager2.adapter as FragmentAdapter
            if (adapter.webViewFragment.canGoBackWebView()) return
        }

        // Example: a press at 10000 ms stores that time. A press at 12500 ms is 2500 ms later and
        // exits. A press at 14000 ms would instead show the toast again and restart the window.
        if (System.currentTimeMillis() - lastBackPressMillis < 3000L) {
            super.onBackPressed()
        } else {
            // 获取当前时间并提示用户再次点击退出
            lastBackPressMillis = System.currentTimeMillis()
            val toast = Toast.makeText(this, "再次点击退出", Toast.LENGTH_LONG)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
    }


    override fun onClick(v: View) {
        // The previous tab is deselected and this one selected, then the page switch stored as a
        // Runnable in the tag is run.
        lastTab?.let { it.isSelected = false }
        v.isSelected = true
        lastTab = v
        (v.tag as? Runnable)?.run()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extraJson = intent?.extras?.getString("JMessageExtra")
        Log.d("MainActivity", "onCreate: extraJson is $extraJson")
        handleIntent(intent)

        // Makes the status bar transparent, draws the layout beneath it, and requests dark status
        // icons.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        setContentView(R.layout.activity_main)
        mActivity = this

        viewPager2 = findViewById(R.id.viewPage2)
        // Swiping is turned off, so only the tab Runnables change the page.
        viewPager2.isUserInputEnabled = false
        viewPager2.adapter = FragmentAdapter(this)
        val tab = findViewById<View>(R.id.tab_vitals)
        tab.setOnClickListener(this)
        tab.tag = Runnable { viewPager2.setCurrentItem(0, false) }
        // Selects the first tab at startup so lastTab is set and page 0 is shown.
        tab.performClick()
        findViewById<View>(R.id.tab_mine).apply {
            setOnClickListener(this@MainActivity)
            tag = Runnable { viewPager2.setCurrentItem(1, false) }
        }
    }



    override fun onVisibilityChanged(visible: Boolean) {
        findViewById<View>(R.id.rl_tab_vitals)?.run {
            visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val extraJson = intent?.extras?.getString("JMessageExtra")
        // Bundle.getInt returns 0 for a missing key, so tabIndex is null only when there are no
        // extras. Extras without tabIndex select the first tab.
        val tabIndex = intent?.extras?.getInt("tabIndex")
        Log.d("MainActivity", "onNewIntent: extraJson is $extraJson")
        Log.d("MainActivity", "onNewIntent: tabIndex is $tabIndex")
        handleIntent(intent)
        tabIndex?.also { selectTab(it) }
    }

    private fun handleIntent(intent: Intent?) {
        val action = intent?.action
        val uri = intent?.data
        CCLogger.d(TAG, "onHandleAction()---> action is $action , uri is $uri")
        uri?.also {
            val url = it.toString()
            CCLogger.d(TAG, "onHandleAction()---> url is $url")
            SchemeManager.instance.processUrl(url)
        }
    }



    var lastTab: View? = null

    private fun selectTab(index: Int){
        // An index at or past the item count falls back to 0; for example, 5 with two pages gives
        // 0. Any other nonzero value, negatives included, picks tab_mine.
        val tabIndex = if (index < (viewPager2.adapter?.itemCount ?: 0)) index else 0
        Log.d("MainActivity", "onTabClick: tabindex is $tabIndex, index is $index")

        findViewById<View>(if (tabIndex == 0) R.id.tab_vitals else R.id.tab_mine)
            .apply { onClick(this) }
    }

    companion object {
        private const val TAG = "MainActivity"
    }

    override fun onResume() {
        super.onResume()
        if (privacyDialogShowing) return
        // After the user agrees, the flag is stored, so every later resume initializes push with
        // no dialog. onExit stores nothing, so the dialog returns on the next resume.
        if (getFlag(this, "isFirst_v1")) {
            PushManager.instance.initialize()
        } else privacyDialogShowing = PrivacyDialog(this).also {
            it.setListener(object :PrivacyDialogListener{
                override fun onExit() {privacyDialogShowing = false}
                override fun onAgree() {
                    PushManager.instance.initialize()
                    savePreference(mActivity, "isFirst_v1", true)
                    privacyDialogShowing = false
                }
            })
        }.run {
            // run shows the dialog and yields true, and that value is stored in
            // privacyDialogShowing.
            show()
            true
        }
    }

}
