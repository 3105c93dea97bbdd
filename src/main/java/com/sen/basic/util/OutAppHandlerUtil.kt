package com.sen.basic.util

import android.os.Handler
import android.os.Looper

object OutAppHandlerUtil {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun runInMainThread(runnable: Runnable) {
        mainHandler.post(runnable)
    }
}
