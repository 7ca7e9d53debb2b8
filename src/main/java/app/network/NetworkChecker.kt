/*
 * Reports whether the active network uses Wi-Fi. From API 23 it reads NetworkCapabilities; before
 * that it reads the older network info type.
 */
package app.network

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.annotation.RequiresPermission

object NetworkChecker {
    
    /**
     * 判断当前是否有无WIFI
     */
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    fun isWifiConnected(context: Context): Boolean {
        
        // 用于管理设备网络连接的系统服务类
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            
            // There is no active network, or no capabilities for it, so the answer is false.
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
            if (hasWifi(capabilities)) {
                return true
            }
        } else {
            
            val networkInfo = manager.activeNetworkInfo ?: return false
            // Before API 23, the type of the active network must equal TYPE_WIFI.
            if (ConnectivityManager.TYPE_WIFI == networkInfo.type) {
                return true
            }
        }
        return false
    }
    
    /**
     * True whenever Wi-Fi is among the network's transports, even if other transports are present
     * too.
     */
    fun hasWifi(capabilities: NetworkCapabilities): Boolean {
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }
}
