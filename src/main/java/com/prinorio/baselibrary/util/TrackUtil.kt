package com.prinorio.baselibrary.util

object TrackUtil {
    fun currentClass(): String {
        // The same index as currentMethod, so it names the caller's class.
        return Thread.currentThread().stackTrace[3].className
    }


    fun currentMethod(): String {
        // Index 3 skips the stack-walking frames and this method, naming the caller.
        return Thread.currentThread().stackTrace[3].methodName
    }

}
