/*
 * Abstract Application base with no members, left for subclasses to fill.
 */
package com.quanovo.base

import android.app.Application

abstract class BaseApplication : Application() {
}
