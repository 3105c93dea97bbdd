package com.sen.basic.util

import com.alibaba.fastjson.JSON
import com.google.gson.Gson
import java.lang.reflect.Type

object JsonUtil {

    private val gson = Gson()

    /**
     * Empty or null text gives null.
     */
    fun parseJsonToList(json: String?, type: Type): List<*>? {
        return gson.fromJson<List<*>>(json, type)
    }

    /**
     * Text that is not a JSON object gives null. Numbers keep their form.
     */
    fun parseJsonToMap(json: String?): MutableMap<String, Any>? {
        return try {
            JSON.parseObject(json)
        } catch (e: Exception) {
            null
        }
    }

    fun parseMapToJson(map: Map<String, Any>): String {
        return JSON.toJSONString(map)
    }
}
