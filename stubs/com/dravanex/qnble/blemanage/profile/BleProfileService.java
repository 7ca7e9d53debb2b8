// Stand-in for the QN scale SDK's base of its connection job services.
package com.dravanex.qnble.blemanage.profile;

import androidx.core.app.JobIntentService;

public abstract class BleProfileService extends JobIntentService {
}
