/*
 * Checks whether the device's location service is on, and opens the system settings screen where
 * the user can turn it on.
 */
package app.location

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.provider.Settings

object LocationHelper {
    
    /**
     * 判断定位服务是否开启
     */
    fun isLocationEnabled(context: Context): Boolean {
        
        // Stays 0 if any check throws, so an exception is reported as location disabled.
        var locationMode = 0
        
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            
            // From API 28 (P) one system flag decides. Before that, location counts as on if
            // either the GPS provider or the network provider is enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                
                // 是否已启用 GPS 或 网络定位
                locationMode = if (manager.isLocationEnabled) 1 else 0
            } else {
                
                // 是否已启用 基于 GPS 系统的位置信息服务
                val isGpsProviderEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                
                // 是否已启用 基于网络的位置信息服务
                val isNetworkLocationEnabled = 
                    manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                
                locationMode = if (isGpsProviderEnabled || isNetworkLocationEnabled) 1 else 0
            }
        } catch (e: Exception) {
            
            e.printStackTrace()
        }
        return locationMode != 0
    }
    
    /**
     * 去设置界面开启定位模块GPS功能
     */
    fun openLocationSettings(context: Context) {
        
        // NEW_TASK lets the settings screen start from a context that is not an Activity, such as
        // the application context.
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
