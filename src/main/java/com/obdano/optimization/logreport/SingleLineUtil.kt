package com.obdano.optimization.logreport

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 单线程池
 */
class SingleLineUtil private constructor() {

    val single: ExecutorService = Executors.newSingleThreadExecutor()

    companion object {
        val instance: SingleLineUtil? by lazy { SingleLineUtil() }
    }
}
