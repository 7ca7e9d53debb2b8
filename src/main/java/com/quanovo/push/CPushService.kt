/*
 * Subclasses JPush's JCommonService without adding or overriding anything.
 */
package com.quanovo.push

import cn.jpush.android.service.JCommonService

class CPushService : JCommonService()
