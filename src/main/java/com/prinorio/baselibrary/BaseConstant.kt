/*
 * Holds intent extra keys and two helpers: one rebuilds a Fragment from an intent carrying a class
 * name under FRAGMENT_NAME and arguments under FRAGMENT_BUNDLE, the other hashes the device id and
 * Wi-Fi MAC into an identity string. Both default their context to BaseApplication.instance, so
 * calls without a context need BaseApplication.onCreate to have run.
 */
package com.prinorio.baselibrary

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.support.v4.app.Fragment
import android.telephony.TelephonyManager
import android.text.TextUtils

import com.prinorio.baselibrary.util.Hashing

class BaseConstant {
    companion object {
        val FRAGMENT_NAME = "fragment_name"
        val FRAGMENT_BUNDLE = "fragment_bundle"

        public fun fragmentFromIntent(intent:Intent, context:Context = BaseApplication.instance):Fragment{
            val fragmentName = intent.getStringExtra(FRAGMENT_NAME)
            val fragmentBundle = intent.getBundleExtra(FRAGMENT_BUNDLE)
            // Instantiates the named class reflectively, handing it the bundle as its arguments.
            return Fragment.instantiate(context, fragmentName, fragmentBundle)
        }
        
        /**
         * Builds an MD5 identity from the device id and the Wi-Fi MAC address.
         */
        public fun acquireIdentity(context:Context = BaseApplication.instance): String {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            var deviceId = tm.deviceId
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = ""
            }
            val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val info = wifi.connectionInfo
            val mac = info.macAddress
            // Example: device id 123 and MAC aa:bb give 123_aa:bb; with no device id the input
            // starts with the underscore.
            val uuid = StringBuffer()
            if (!TextUtils.isEmpty(deviceId)) {
                uuid.append(deviceId)
            }
            if (!TextUtils.isEmpty(mac)) {
                uuid.append("_")
                uuid.append(mac)
            }
            return Hashing.md5(uuid.toString())
        }

    }
}
