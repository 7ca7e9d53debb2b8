/*
 * Declares a final subclass of RouteFlutterActivity that inherits all its behavior unchanged.
 */
package com.quanovo.ysjk

import com.ixsanex.mobile.route.android.RouteFlutterActivity

class CRouteFlutterActivity : RouteFlutterActivity()
