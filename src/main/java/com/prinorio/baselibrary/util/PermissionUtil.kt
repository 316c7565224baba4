/*
 * Checks permission request results, returning true only when the array is non-empty and every
 * entry equals PERMISSION_GRANTED.
 */
package com.prinorio.baselibrary.util

import android.content.pm.PackageManager

object PermissionUtil {

    /**
     * 判断权限集合
     * @param grantResults 授权结果
     */
    fun verifyPermissions(grantResults: IntArray): Boolean {
        // An empty result array counts as a refusal.
        if (grantResults.size < 1) {
            return false
        }
        for (i in grantResults.indices) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }
}
