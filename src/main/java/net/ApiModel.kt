package net

import com.sen.basic.bean.BaseBean
import io.reactivex.Observable
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * 日志服务器接口。The address is the system property "logserver.url", by default this machine.
 */
class ApiModel private constructor() {

    private interface LogApi {
        @FormUrlEncoded
        @POST("log/inner")
        fun innerLog(@FieldMap map: Map<String, String>): Observable<BaseBean>

        @FormUrlEncoded
        @POST("log/ad")
        fun adLog(@FieldMap map: Map<String, String>): Observable<BaseBean>
    }

    private val api = Retrofit.Builder()
        .baseUrl(System.getProperty("logserver.url", "http://localhost:8089/"))
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(LogApi::class.java)

    fun innerLog(map: Map<String, String>): Observable<BaseBean> = api.innerLog(map)

    fun adLog(map: Map<String, String>): Observable<BaseBean> = api.adLog(map)

    companion object {
        val instance by lazy { ApiModel() }
    }
}
