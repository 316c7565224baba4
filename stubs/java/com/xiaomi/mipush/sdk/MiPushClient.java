// Stand-in for the push service's client (com.xiaomi.mipush.sdk), written for this project from its
// callers (App). The service is not rebuilt: registering only logs, and the user accounts set are
// kept in SharedPreferences file "mipush", key "accounts" (a String set).
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class MiPushClient {

    private static final String TAG = "MiPushClient";

    public static void registerPush(Context context, String appId, String appKey) {
        Log.d(TAG, "registerPush appId=" + appId);
    }

    public static void setUserAccount(Context context, String account, String category) {
        updateAccounts(context, account, true);
        Log.d(TAG, "setUserAccount " + account + " category=" + category);
    }

    public static void unsetUserAccount(Context context, String account, String category) {
        updateAccounts(context, account, false);
        Log.d(TAG, "unsetUserAccount " + account + " category=" + category);
    }

    private static void updateAccounts(Context context, String account, boolean add) {
        SharedPreferences prefs = context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
        Set<String> accounts = new HashSet<>(prefs.getStringSet("accounts", new HashSet<>()));
        if (add) accounts.add(account);
        else accounts.remove(account);
        prefs.edit().putStringSet("accounts", accounts).apply();
    }
}
