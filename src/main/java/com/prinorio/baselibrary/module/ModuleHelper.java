/*
 * Contract a module implements to supply login state, the network host and interceptor, navigation
 * names and cache clearing.
 */
package com.prinorio.baselibrary.module;

import io.reactivex.Single;

import kotlin.Pair;

import okhttp3.Interceptor;

public interface ModuleHelper {

    void saveUserName(String username);
    String getUserName();
    boolean hasLogin();
    void logOut();

    String getHost();
    Pair<String,Interceptor> getInterceptor();
    String getNavName();

    String rootFragment();
    String mName();

    Single<Boolean> login(String username, String psw);

    void cleanCache();

    /**
     * Delivers the unread count through the listener's getResult instead of returning it.
     */
    void unRead(unReadListener unReadListener);

    interface unReadListener{
        void getResult(int count);
    }
}
