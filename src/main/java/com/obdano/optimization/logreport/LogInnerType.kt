package com.obdano.optimization.logreport

/**
 * 应用内日志类型
 */
enum class LogInnerType(val type: String, val ocode: String, val otype: String) {
    K_ALIVE("A0101", "alive", "app")
}
