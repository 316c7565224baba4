package com.prinorio.baselibrary.util;

/**
 * Lets a screen consume a back press before default handling.
 */
public interface BackCallback {
    /**
     * 是否拦截返回按钮事件
     *
     * @return false, not interact with the back button.
     */
    boolean onBackPressed();
}
