// Stand-in for the push service's receiver base class (com.xiaomi.mipush.sdk), written for this
// project from its callers (PushReceiver). It delivers only what arrives as a broadcast with
// action ACTION: String extra "kind" picks the callback, Serializable extra "message" is the message.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String kind = intent.getStringExtra("kind");
        Object message = intent.getSerializableExtra("message");
        if ("pass_through".equals(kind)) {
            onReceivePassThroughMessage(context, (MiPushMessage) message);
        } else if ("notification_arrived".equals(kind)) {
            onNotificationMessageArrived(context, (MiPushMessage) message);
        } else if ("notification_clicked".equals(kind)) {
            onNotificationMessageClicked(context, (MiPushMessage) message);
        } else if ("command".equals(kind)) {
            onCommandResult(context, (MiPushCommandMessage) message);
        } else if ("register".equals(kind)) {
            onReceiveRegisterResult(context, (MiPushCommandMessage) message);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
