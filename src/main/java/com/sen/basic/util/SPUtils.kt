package com.sen.basic.util

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences 存取，所有值存在同一个文件
 */
object SPUtils {

    private const val FILE_NAME = "leidianql"

    private fun sp(context: Context?): SharedPreferences {
        return context!!.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    }

    fun get(context: Context?, key: String, default: String): String {
        return sp(context).getString(key, default) ?: default
    }

    fun get(context: Context?, key: String, default: Int): Int {
        return sp(context).getInt(key, default)
    }

    fun get(context: Context?, key: String, default: Boolean): Boolean {
        return sp(context).getBoolean(key, default)
    }

    fun get(context: Context?, key: String, default: Set<String>): Set<String> {
        return sp(context).getStringSet(key, default) ?: default
    }

    fun put(context: Context?, key: String, value: String) {
        sp(context).edit().putString(key, value).apply()
    }

    fun put(context: Context?, key: String, value: Int) {
        sp(context).edit().putInt(key, value).apply()
    }

    fun put(context: Context?, key: String, value: Boolean) {
        sp(context).edit().putBoolean(key, value).apply()
    }

    fun put(context: Context?, key: String, value: Set<String>) {
        sp(context).edit().putStringSet(key, value).apply()
    }

    fun remove(context: Context?, key: String) {
        sp(context).edit().remove(key).apply()
    }
}
