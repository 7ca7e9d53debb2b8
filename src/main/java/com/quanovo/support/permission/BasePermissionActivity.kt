/*
 * Declares an open Activity subclass that adds no behavior of its own.
 */
package com.quanovo.support.permission

import android.app.Activity

open class BasePermissionActivity : Activity()
