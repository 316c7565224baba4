package com.prinorio.baselibrary.util

object TrackUtil {
    fun currentClass(): String {
        return Thread.currentThread().stackTrace[1].className
    }


    fun currentMethod(): String {
        // Index 3 skips the stack-walking frames and this method, naming the caller.
        return Thread.currentThread().stackTrace[3].methodName
    }

}
