/*
 * Handles callbacks from the MiPush SDK. Each callback first runs the superclass handler, then
 * logs the message under the class's simple name. Pass-through messages and notification clicks
 * also open MainActivity. Arrived notifications, command results and registration results are only
 * logged.
 */
package com.prinorio.leasing.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.prinorio.leasing.MainActivity;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

public class PushReceiver extends PushMessageReceiver {

    /**
     * Resolves to the runtime class's simple name, so a subclass would log under its own name.
     */
    private String TAG = this.getClass().getSimpleName();


    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
        super.onReceivePassThroughMessage(context, miPushMessage);
        Log.d(TAG,"onReceivePassThroughMessage\n"+miPushMessage);
        // Any pass-through message brings the app to the front, whatever its content.
        startApp(context);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageArrived(context, miPushMessage);
        Log.d(TAG,"onNotificationMessageArrived\n"+miPushMessage);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageClicked(context, miPushMessage);
        Log.d(TAG,"onNotificationMessageClicked\n"+miPushMessage);
        startApp(context);
    }

    private void startApp(Context context) {
        Intent intent = new Intent();
        // The receiver's Context is not an Activity, and starting an activity from such a context
        // without FLAG_ACTIVITY_NEW_TASK throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, MainActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        super.onCommandResult(context, miPushCommandMessage);
        Log.d(TAG,"onCommandResult\n"+miPushCommandMessage);
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        super.onReceiveRegisterResult(context, miPushCommandMessage);
        Log.d(TAG,"onReceiveRegisterResult\n"+miPushCommandMessage);
    }
}
