/*
 * Shows a dialog saying the current module is not yet available, with one dismissing button.
 */
package com.prinorio.baselibrary.util;

import android.app.AlertDialog;
import android.content.Context;

public class AlertUtil {
    public static void unSupportAlert(Context context) {
        new AlertDialog.Builder(context).setTitle("提示").setMessage("当前模块尚未开放，敬请期待")
                .setPositiveButton("确定",null).show();
    }
}
