package com.sen.basic.bean

/**
 * 日志服务器的返回
 */
class BaseBean(val code: Int = 0, val msg: String? = null)
