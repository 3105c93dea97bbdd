package com.sen.basic.base

import android.app.Application
import android.content.Context

/**
 * 应用入口，保存全局 Context
 */
class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }

    companion object {
        var context: Context? = null
    }
}
