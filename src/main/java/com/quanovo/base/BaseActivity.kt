/*
 * Empty open AppCompatActivity base; the Registered lint check is suppressed.
 */
package com.quanovo.base

import android.annotation.SuppressLint
import androidx.appcompat.app.AppCompatActivity

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity() {

}
