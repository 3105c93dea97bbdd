package com.sen.basic.net

import com.sen.basic.util.OutAppHandlerUtil
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.schedulers.Schedulers

/**
 * 子线程请求，主线程回调
 */
class ScheTransFormer<T> : ObservableTransformer<T, T> {

    override fun apply(upstream: Observable<T>): ObservableSource<T> {
        return upstream.subscribeOn(Schedulers.io()).observeOn(mainThread)
    }

    companion object {
        private val mainThread = Schedulers.from { OutAppHandlerUtil.runInMainThread(it) }
    }
}
