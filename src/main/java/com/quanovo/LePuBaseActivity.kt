/*
 * Open activity base that adds nothing to AppCompatActivity yet.
 */
package com.quanovo

import androidx.appcompat.app.AppCompatActivity

open class LePuBaseActivity : AppCompatActivity() {

}
