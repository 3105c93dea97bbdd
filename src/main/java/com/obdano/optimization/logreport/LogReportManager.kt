/*
 * Builds JSON log records for app events and ad events, caches them in SharedPreferences through
 * SPUtils, and uploads them in batches to the inner-log and ad-log endpoints. The public send
 * methods build one record with toInnerJson or toAdJson and append it to a cached Gson list of
 * record strings under leidianqllog_crash_inner or leidianqllog_crash_ad. They then either start
 * the shared 10-second repeating timer or, for ad show events, upload at once. Each upload is held
 * back until an OAID is stored, getUserOaidFinish is set, or the last caller set canSkipOaid. The
 * upload methods send the cached list with the stored token and write failed batches back so they
 * are retried later.
 */
package com.obdano.optimization.logreport

import android.content.Context
import android.os.CountDownTimer
import android.text.TextUtils

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sen.basic.base.BaseApplication
import com.sen.basic.bean.BaseBean
import com.sen.basic.constants.Constants
import com.sen.basic.net.ScheTransFormer
import com.sen.basic.util.JsonUtil
import com.sen.basic.util.LgUtil
import com.sen.basic.util.OutAppHandlerUtil
import com.sen.basic.util.SPUtils

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import net.ApiModel

/**
 * 上报日志管理类
 */
object LogReportManager {

    /**
     * Executor used by the set-based save methods; when it is null, those methods store nothing.
     */
    private val sService = SingleLineUtil.instance?.single
    /**
     * Wall-clock time in milliseconds of the last alive event. It is kept only in memory, so it
     * starts at 0 in every process.
     */
    private var lastUpTime = 0L //上一次保活时间
    /**
     * Shared by every send method, and each call overwrites it. The value left by the most recent
     * call decides whether the next timer flush or ad show upload may go ahead without an OAID.
     */
    var canSkipOaid: Boolean = false
    /**
     * Holds every upload subscription made in this object; nothing here disposes of it or clears
     * it.
     */
    val mCompositeSubscription = CompositeDisposable()
    private val mGson = Gson()

    private val isCrash = true
    private val isAdCrash = true
    private var mTimer: CountDownTimer? = null
    /**
     * Created once by startCrashTimer and restarted from its own onFinish, so once started it
     * keeps firing about every 10 seconds.
     */
    private var mCrashTimer: CountDownTimer? = null
    /**
     * Counter shared by the set-based save methods to stagger their background writes; it cycles
     * through 1, 2, 3, 4, 5, 0.
     */
    private var logNum: Int = 0
    /**
     * Set from outside this object; when true, cached logs upload even if no OAID is stored yet.
     */
    var getUserOaidFinish = false
    /**
     * Event code strings that callers pass as the type argument of sendAdEvent, which writes them
     * to the record's type field. Of these codes, only adShow changes when the upload happens.
     */
    const val adTrigger = "B0101"
    /**
     * An event of this type makes reportAdLog upload at once instead of waiting for the timer.
     */
    const val adShow = "B0102"
    const val adClick = "B0103"
    const val adFail = "B0105"
    const val adLoad = "B0106"


    /**
     * Records an app event with no extra data. A null type is ignored, and clearing canSkipOaid
     * makes later flushes wait for an OAID.
     */
    @JvmStatic
    fun sendInnerEvent(logInnerType: LogInnerType?) {
        if (logInnerType == null) return
        canSkipOaid = false
        reportInnerLog(logInnerType, null)
    }

    /**
     * 上报时不等待OAID
     */
    @JvmStatic
    fun sendOutInnerEvent(logInnerType: LogInnerType?) {
        if (logInnerType == null) return
        // Because canSkipOaid is shared, this also lets cached ad records go out on the next timer
        // flush without an OAID.
        canSkipOaid = true
        reportInnerLog(logInnerType, null)
    }

    /**
     * Same as the one-argument form, but it attaches data as a JSON object string; upAlive uses
     * this overload.
     */
    fun sendInnerEvent(logInnerType: LogInnerType?, data: String?) {
        if (logInnerType == null) return
        canSkipOaid = false
        reportInnerLog(logInnerType, data)
    }

    /**
     * Adds the video fields to the record. videotime and videopaytime are plain Ints here, so both
     * are always written, unlike the data overload, which passes nulls.
     */
    fun sendInnerEvent(logInnerType: LogInnerType?, videogroupid: String, videotime: Int, videopaytime: Int) {
        if (logInnerType == null) return
        canSkipOaid = false
        reportInnerLog(logInnerType, videogroupid, videotime, videopaytime)
    }

    /**
     * Each sendAdEvent overload fills a different subset of reportAdLog's arguments and passes
     * null for the rest. adError, showEcpmInfo and showId are null from every one of these entry
     * points.
     */
    fun sendAdEvent(logAdType: LogAdType?, type: String?, adType: String?, adId: String?) {
        if (logAdType == null) return
        canSkipOaid = false
        reportAdLog(logAdType, type, null, null, adType, adId, null, null, null, null)
    }

    fun sendAdEvent(logAdType: LogAdType?, type: String?, adType: String?, adId: String?, data: String?, taskId: String?) {
        if (logAdType == null) return
        canSkipOaid = false
        reportAdLog(logAdType, type, null, null, adType, adId, data, taskId, null, null)
    }

    fun sendAdEvent(logAdType: LogAdType?, type: String?, adType: String?, adId: String?, data: String?) {
        if (logAdType == null) return
        canSkipOaid = false
        reportAdLog(logAdType, type, null, null, adType, adId, data, null, null, null)
    }

    /**
     * toAdJson only tests adInfo for null. When adInfo is non-null, the format, placement and ecpm
     * fields are left out of the record.
     */
    fun sendAdEvent(logAdType: LogAdType?, type: String?, adInfo: Any?, adType: String?, taskId: String?) {
        if (logAdType == null) return
        canSkipOaid = false
        reportAdLog(logAdType, type, adInfo, null, adType, null, null, taskId, null, null)
    }

    fun sendAdEvent(logAdType: LogAdType?, type: String?, adInfo: Any?, adType: String?) {
        if (logAdType == null) return
        canSkipOaid = false
        reportAdLog(logAdType, type, adInfo, null, adType, null, null, null, null, null)
    }

    private fun reportInnerLog(logInnerType: LogInnerType, videogroupid: String?, videotime: Int, videopaytime: Int) {
        // Requires BaseApplication.context to be set, since the !! throws otherwise. The record is
        // cached first, and the timer uploads it later.
        val context = BaseApplication.context!!
        saveInnerCrashLog(context, toInnerJson(logInnerType, null, videogroupid, videotime, videopaytime))
        startCrashTimer(context)
    }

    private fun reportInnerLog(logInnerType: LogInnerType, data: String?) {
        val context = BaseApplication.context!!
        saveInnerCrashLog(context, toInnerJson(logInnerType, data, null, null, null))
        startCrashTimer(context)
    }

    /**
     * Builds the record as an object and stores it with the set-based saver. It then calls
     * startTimer, which uploads cached ad records if the OAID gate allows and does not start
     * mCrashTimer.
     */
    private fun reportInnerLogNew(logInnerType: LogInnerType, data: String?) {
        val jsonObject = toInnerJsonObject(logInnerType, data)
        val context = BaseApplication.context!!
        saveInnerCrashLogNew(context, jsonObject.toString())
        startTimer(context)
    }

    /**
     * Stores the record through saveAdCrashLog, the JSON-list saver, rather than
     * saveAdCrashLogNew, then applies the same OAID-gated ad upload as reportInnerLogNew.
     */
    private fun reportAdLogNew(logAdType: LogAdType, type: String?, adInfo: Any?, adError: String?, adType: String?, adId: String?, taskId: String?, showEcpmInfo: Any?, showId: String?) {
        val adJsonObject = toAdJsonObject(logAdType, type, adInfo, adError, adType, adId, taskId, showEcpmInfo, showId)
        val context = BaseApplication.context!!
        saveAdCrashLog(context, adJsonObject.toString())
        startTimer(context)
    }

    private fun reportAdLog(logAdType: LogAdType, type: String?, adInfo: Any?, adError: String?, adType: String?, adId: String?, data: String?, taskId: String?, showEcpmInfo: Any?, showId: String?) {
        val context = BaseApplication.context!!
        val adJsonObject = toAdJson(logAdType, type, adInfo, adError, adType, adId, data, taskId, showEcpmInfo, showId)
        // The record is saved before any upload decision, so a show event held back for lack of an
        // OAID stays in the cache.
        saveAdCrashLog(context, adJsonObject)
        if (type == adShow) {
            //展示广告时立即上报，未拿到OAID时暂不上报
            if (!canSkipOaid && !getUserOaidFinish && SPUtils.get(context, "leidianqluser_oaid", "").isEmpty()) {
                return
            }
            // Flushes the whole ad cache, not just this record.
            upAdCrashData(context)
        } else {
            startCrashTimer(context)
        }
    }

    private fun startCrashTimer(context: Context) {
        // CountDownTimer works on the thread that creates it, so creation is moved to the main
        // thread. The null check also runs there, so repeated calls do not create a second timer.
        OutAppHandlerUtil.runInMainThread(Runnable {
            if (mCrashTimer == null) {
                // A 10-second run with 1-second ticks that do nothing; only onFinish matters.
                mCrashTimer = object : CountDownTimer(10 * 1000L, 1000L) {
                    override fun onTick(millisUntilFinished: Long) {

                    }

                    override fun onFinish() {
                        // Restarted before uploading, so the cycle continues every 10 seconds
                        // whether or not the OAID gate passes. The context used is the one
                        // captured on the first call.
                        mCrashTimer!!.start()
                        // Gate: proceed if the last caller allowed skipping the OAID, if
                        // getUserOaidFinish is set, or if an OAID string is stored. Otherwise both
                        // caches stay as they are until a later tick.
                        if (canSkipOaid || getUserOaidFinish || SPUtils.get(context, "leidianqluser_oaid", "").isNotEmpty()) {
                            upInnerCrashData(context)
                            upAdCrashData(context)
                        }
                    }
                }
                mCrashTimer?.start()
            }
        })
    }

    /**
     * 刷新并上报缓存的日志
     */
    fun refreshCrashData(context: Context) {
        // Uploads both caches immediately, bypassing both the OAID gate and the timer.
        LgUtil.e("LogReportManager", "refreshCrashData")
        upInnerCrashData(context)
        upAdCrashData(context)
    }

    internal fun upAdCrashData(context: Context) {
        val jsonArray = JSONArray()
        // Reads the cached list of record strings. The key is removed before the request, so
        // records saved meanwhile start a new list and are not sent twice.
        val adDataSaved = SPUtils.get(BaseApplication.context, "leidianqllog_crash_ad", "")
        if (adDataSaved != null && adDataSaved.isNotEmpty()) {
            val listType = object : TypeToken<List<String?>?>() {

            }.type
            val savedList = JsonUtil.parseJsonToList(adDataSaved, listType) as List<String>
            SPUtils.remove(context, "leidianqllog_crash_ad")
            if (!savedList.isNullOrEmpty()) {
                savedList.forEach {
                    // Each entry must be a JSON object string. fastjson parses it back, so the
                    // request body is one JSON array of objects.
                    jsonArray.add(JSON.parseObject(it))
                }
                LgUtil.i("reportlog", "upAdCrashData-------------->$jsonArray")
                val hashMap = HashMap<String, String>()
                hashMap["json"] = jsonArray.toString()
                // The stored user token travels with every batch, read at send time.
                hashMap["token"] = SPUtils.get(BaseApplication.context, "leidianqluser_token", "")
                val subscribe = reportAdLog(hashMap).subscribe(Consumer<BaseBean> {
                }, Consumer<Throwable> {
                    // 上报失败时把数据放回缓存
                    val crashAdData = SPUtils.get(BaseApplication.context, "leidianqllog_crash_ad", "")
                    // Merges the records saved since the key was removed with the failed batch,
                    // newer ones first, and writes the result back so the next flush retries both.
                    // Example: batch [a,b] fails after c was saved, so the cache becomes [c,a,b].
                    val type = object : TypeToken<List<String?>?>() {

                    }.type
                    val crashAdList = JsonUtil.parseJsonToList(crashAdData, type) as ArrayList<String>?
                    if (crashAdList != null) {
                        crashAdList.addAll(savedList)
                        val jsonList = mGson.toJson(crashAdList)
                        SPUtils.put(context, "leidianqllog_crash_ad", jsonList)
                    } else {
                        val arrayList = ArrayList<String>()
                        arrayList.addAll(savedList)
                        val jsonList = mGson.toJson(arrayList)
                        SPUtils.put(context, "leidianqllog_crash_ad", jsonList)
                    }
                })
                // Success needs no cleanup, because the batch left the cache before the request
                // was sent.
                mCompositeSubscription.add(subscribe)
            }
        }
    }

    /**
     * Same take-then-restore flow as upAdCrashData, applied to the app-event cache and sent to the
     * inner-log endpoint.
     */
    internal fun upInnerCrashData(context: Context) {
        val jsonArray = JSONArray()
        val innerDataSaved = SPUtils.get(BaseApplication.context, "leidianqllog_crash_inner", "")
        if (innerDataSaved != null && innerDataSaved.isNotEmpty()) {
            val listType = object : TypeToken<List<String?>?>() {

            }.type
            val savedList = JsonUtil.parseJsonToList(innerDataSaved, listType) as List<String>
            SPUtils.remove(context, "leidianqllog_crash_inner")
            // For an empty parsed list, nothing is sent, although the key has already been
            // removed.
            if (savedList.size > 0) {
                savedList.forEach {
                    jsonArray.add(JSON.parseObject(it))
                }
                LgUtil.i("reportlog", "upInnerCrashData-------------->${jsonArray}")
                val hashMap = HashMap<String, String>()
                hashMap["json"] = jsonArray.toString()
                hashMap["token"] = SPUtils.get(BaseApplication.context, "leidianqluser_token", "")
                val subscribe = reportInnerLog(hashMap).subscribe(Consumer<BaseBean> {
                }, Consumer<Throwable> {
                    // 上报失败时把数据放回缓存
                    val crashInnerData = SPUtils.get(BaseApplication.context, "leidianqllog_crash_inner", "")
                    val type = object : TypeToken<List<String?>?>() {

                    }.type
                    val crashInnerList = JsonUtil.parseJsonToList(crashInnerData, type) as ArrayList<String>?
                    if (crashInnerList != null) {
                        crashInnerList.addAll(savedList)
                        val jsonList = mGson.toJson(crashInnerList)
                        SPUtils.put(context, "leidianqllog_crash_inner", jsonList)
                    } else {
                        val arrayList = ArrayList<String>()
                        arrayList.addAll(savedList)
                        val jsonList = mGson.toJson(arrayList)
                        SPUtils.put(context, "leidianqllog_crash_inner", jsonList)
                    }
                })
                mCompositeSubscription.add(subscribe)
            }
        }

    }


    /**
     * 拿到OAID后上报保存的广告日志
     */
    private fun startTimer(context: Context) {
        // Starts no timer: it uploads the ad cache at once when the OAID gate passes and otherwise
        // does nothing.
        if (canSkipOaid || getUserOaidFinish || SPUtils.get(context, "leidianqluser_oaid", "").isNotEmpty()) {
            upAdData(context)
        }
    }

    /**
     * Adds the record to a string set under the inner cache key on the sService executor, so the
     * write happens after this method returns. An identical string added twice is kept only once.
     */
    internal fun saveInnerCrashLogNew(context: Context, jsonObject: String) {
        // Example: the sixth call pushes the counter to 6, which resets it to 0, so the next delay
        // is zero.
        logNum++
        if (logNum > 5) {
            logNum = 0
        }

        sService?.execute {
            try {
                // logNum is read when the task runs, not when it was queued. With logNum 3, the
                // task waits 30 ms before its read-modify-write.
                Thread.sleep(logNum * 10L)
                val savedSet = SPUtils.get(context, "leidianqllog_crash_inner", emptySet<String>())
                if (savedSet != null) {
                    // The stored set is copied into a new HashSet before adding, so the set read
                    // back is not changed in place.
                    val list = HashSet<String>(savedSet)
                    list.add(jsonObject)
                    SPUtils.put(context, "leidianqllog_crash_inner", list)
                } else {
                    val list = HashSet<String>()
                    list.add(jsonObject)
                    SPUtils.put(context, "leidianqllog_crash_inner", list)
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Read-modify-write of the Gson list under the inner key, appending at the end. A missing or
     * empty value starts a new one-element list. Example: stored ["a"] plus "b" gives ["a","b"].
     */
    private fun saveInnerCrashLog(context: Context, jsonObject: String) {
        val obj = SPUtils.get(context, "leidianqllog_crash_inner", "")
        if (TextUtils.isEmpty(obj)) {
            val arrayList = ArrayList<String>()
            arrayList.add(jsonObject)
            val jsonList = mGson.toJson(arrayList)
            SPUtils.put(context, "leidianqllog_crash_inner", jsonList)
        } else {
            val listType = object : TypeToken<ArrayList<String>>() {}.type
            val arrayList = mGson.fromJson<ArrayList<String>>(obj, listType)
            arrayList.add(jsonObject)
            val jsonList = mGson.toJson(arrayList)
            SPUtils.put(context, "leidianqllog_crash_inner", jsonList)
        }
    }

    /**
     * Puts oldList in front of whatever is cached, so older records stay ahead of newer ones.
     * sendRequest uses this to restore a failed batch that was never cached.
     */
    private fun saveInnerCrashLog(context: Context, oldList: List<String>) {
        val obj = SPUtils.get(context, "leidianqllog_crash_inner", "")
        if (TextUtils.isEmpty(obj)) {
            val arrayList = ArrayList<String>()
            arrayList.addAll(0, oldList)
            val jsonList = mGson.toJson(arrayList)
            SPUtils.put(context, "leidianqllog_crash_inner", jsonList)
        } else {
            val listType = object : TypeToken<ArrayList<String>>() {}.type
            val arrayList = mGson.fromJson<ArrayList<String>>(obj, listType)
            arrayList.addAll(0, oldList)
            val jsonList = mGson.toJson(arrayList)
            SPUtils.put(context, "leidianqllog_crash_inner", jsonList)
        }
    }

    /**
     * Works like saveInnerCrashLogNew, but for the ad key, with 30 ms steps. With logNum 5, the
     * task waits 150 ms.
     */
    internal fun saveAdCrashLogNew(context: Context, jsonObject: String) {
        logNum++
        if (logNum > 5) {
            logNum = 0
        }

        sService?.execute {
            try {
                Thread.sleep(logNum * 30L)
                val savedSet = SPUtils.get(context, "leidianqllog_crash_ad", emptySet<String>())
                if (savedSet != null) {
                    val list = HashSet<String>(savedSet)
                    list.add(jsonObject)
                    SPUtils.put(context, "leidianqllog_crash_ad", list)
                } else {
                    val list = HashSet<String>()
                    list.add(jsonObject)
                    SPUtils.put(context, "leidianqllog_crash_ad", list)
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }


    }

    /**
     * Appends to the ad cache list the same way saveInnerCrashLog does. Both the timer flush and
     * the immediate show upload read this key.
     */
    private fun saveAdCrashLog(context: Context, jsonObject: String) {
        val obj = SPUtils.get(context, "leidianqllog_crash_ad", "")
        if (TextUtils.isEmpty(obj)) {
            val arrayList = ArrayList<String>()
            arrayList.add(jsonObject)
            val jsonList = mGson.toJson(arrayList)
            SPUtils.put(context, "leidianqllog_crash_ad", jsonList)
        } else {
            val listType = object : TypeToken<ArrayList<String>>() {}.type
            val arrayList = mGson.fromJson<ArrayList<String>>(obj, listType)
            arrayList.add(jsonObject)
            val jsonList = mGson.toJson(arrayList)
            SPUtils.put(context, "leidianqllog_crash_ad", jsonList)
        }
    }

    /**
     * 上报应用内日志
     */
    private fun upInnerData(context: Context) {
        // Leaves the cache in place and lets sendRequest trim the uploaded records from the head
        // on success. An upload happens only when the stored leidianqlshowAgreement flag is false.
        // The flag defaults to true, so it blocks uploads if it was never written.
        val obj = SPUtils.get(context, "leidianqllog_crash_inner", "")
        val privacyState = SPUtils.get(context, "leidianqlshowAgreement", true)
        if (!TextUtils.isEmpty(obj) && !privacyState) {
            val listType = object : TypeToken<List<String>>() {}.type
            val list = mGson.fromJson<List<String>>(obj, listType)
            if (list != null && !list.isEmpty()) {
                sendRequest(context, list, true)
            }
        }
    }

    /**
     * Sends upList as one JSON array, skipping empty strings. When isCrash is true, upList came
     * from the cache: success trims it from the cache and failure leaves the cache alone. When
     * isCrash is false, failure stores upList, and success does nothing.
     */
    private fun sendRequest(context: Context, upList: List<String>, isCrash: Boolean) {
        val jsonArray = JSONArray()
        for (item in upList) {
            if (!TextUtils.isEmpty(item)) {
                jsonArray.add(JSON.parseObject(item))
            }
        }
        val jsonStr = jsonArray.toString()
        LgUtil.i("reportlog", "应用内日志上报jsonStr---------------->$jsonStr")
        if (!TextUtils.isEmpty(jsonStr)) {
            val hashMap = HashMap<String, String>()
            hashMap["json"] = jsonStr
            hashMap["token"] = SPUtils.get(BaseApplication.context, "leidianqluser_token", "")
            val subscribe = reportInnerLog(hashMap).subscribe(Consumer<BaseBean> {
                if (isCrash) {
                    val obj = SPUtils.get(context, "leidianqllog_crash_inner", "")
                    val listType = object : TypeToken<ArrayList<String>>() {}.type
                    val list = mGson.fromJson<ArrayList<String>>(obj, listType)
                    if (list != null) {
                        // Drops one head entry per uploaded record, because uploaded records are
                        // the oldest and newer ones were appended. Example: cache [a,b,c,d] after
                        // uploading [a,b,c] becomes [d].
                        for (item in upList) {
                            if (!list.isEmpty()) {
                                list.removeAt(0)
                            }
                        }
                        if (list.size > 0) {
                            val jsonList = mGson.toJson(list)
                            SPUtils.put(context, "leidianqllog_crash_inner", jsonList)
                        } else {
                            // Written as an empty string rather than removed; the readers treat an
                            // empty value the same as a missing one.
                            SPUtils.put(context, "leidianqllog_crash_inner", "")
                        }
                    }
                }
            }, Consumer<Throwable> {
                // 未缓存的数据上报失败时保存起来
                if (!isCrash) {
                    saveInnerCrashLog(context, upList)
                }
            })
            mCompositeSubscription.add(subscribe)
        }
    }

    /**
     * Sends a prepared array string. On failure, only jsonObject is stored, through the set-based
     * saver, whatever else the array held.
     */
    private fun sendRequestNew(context: Context, jsonArrayStr: String, jsonObject: JSONObject, logInnerType: LogInnerType) {
        if (!TextUtils.isEmpty(jsonArrayStr)) {
            val hashMap = HashMap<String, String>()
            hashMap["json"] = jsonArrayStr
            hashMap["token"] = SPUtils.get(BaseApplication.context, "leidianqluser_token", "")
            val subscribe = reportInnerLog(hashMap).subscribe(Consumer<BaseBean> {

            }, Consumer<Throwable> {
                saveInnerCrashLogNew(context, jsonObject.toString())
            })
            mCompositeSubscription.add(subscribe)
        }
    }


    /**
     * 上报广告日志
     */
    private fun upAdDataNew(context: Context, jsonArrayStr: String, jsonObject: JSONObject) {
        // Ad counterpart of sendRequestNew: on failure, only jsonObject goes back, through
        // saveAdCrashLogNew.
        if (!TextUtils.isEmpty(jsonArrayStr)) {
            val hashMap = HashMap<String, String>()
            hashMap["json"] = jsonArrayStr
            hashMap["token"] = SPUtils.get(BaseApplication.context, "leidianqluser_token", "")
            val subscribe = reportAdLog(hashMap).subscribe(Consumer<BaseBean> {

            }, Consumer<Throwable> {
                saveAdCrashLogNew(context, jsonObject.toString())
            })
            mCompositeSubscription.add(subscribe)
        }
    }

    /**
     * 上报广告日志
     */
    private fun upAdData(context: Context) {
        // Same gate and trim-on-success flow as upInnerData and sendRequest, applied to the ad
        // cache. Failure leaves the cache untouched, so its records are retried on the next call.
        val adData = SPUtils.get(context, "leidianqllog_crash_ad", "")
        val privacyState = SPUtils.get(context, "leidianqlshowAgreement", true)
        if (!TextUtils.isEmpty(adData) && !privacyState) {
            val listType = object : TypeToken<List<String>>() {}.type
            val list = mGson.fromJson<List<String>>(adData, listType)
            if (list != null && list.size > 0) {
                val hashMap = HashMap<String, String>()
                val jsonArray = JSONArray()
                for (item in list) {
                    if (!TextUtils.isEmpty(item)) {
                        jsonArray.add(JSON.parseObject(item))
                    }
                }
                val jsonStr = jsonArray.toString()
                LgUtil.i("reportlog", "广告日志上报jsonStr---------------->$jsonStr")
                if (!TextUtils.isEmpty(jsonStr)) {
                    hashMap["json"] = jsonStr
                    hashMap["token"] = SPUtils.get(BaseApplication.context, "leidianqluser_token", "")
                    val subscribe = reportAdLog(hashMap).subscribe(Consumer<BaseBean> {
                        LgUtil.i("reportlog", "广告日志上报成功---------------->")
                        val adDataSaved = SPUtils.get(context, "leidianqllog_crash_ad", "")
                        val adListType = object : TypeToken<ArrayList<String>>() {}.type
                        val adDataList = mGson.fromJson<ArrayList<String>>(adDataSaved, adListType)
                        if (adDataList != null) {
                            // Example: 4 records were sent while a fifth was appended, so four
                            // removals leave one, which is written back. An empty result removes
                            // the key instead.
                            for (item in list) {
                                if (adDataList.size > 0) {
                                    adDataList.removeAt(0)
                                }
                            }
                            if (adDataList.size > 0) {
                                val jsonList = mGson.toJson(adDataList)
                                SPUtils.put(context, "leidianqllog_crash_ad", jsonList)
                            } else {
                                SPUtils.remove(context, "leidianqllog_crash_ad")
                            }
                        }
                    }, Consumer<Throwable> {
                    })
                    mCompositeSubscription.add(subscribe)
                }
            }
        }

    }

    /**
     * 日志时间使用客户端时间
     */
    private fun toInnerJson(type: LogInnerType, data: String?
                            , videogroupid: String?, videotime: Int?, videopaytime: Int?): String {
        // Persistent sequence number, read, incremented and written back for every record built,
        // even one that is never uploaded. Example: a stored 41 gives seq 42 and stores 42.
        val innerNum = SPUtils.get(BaseApplication.context, "leidianqlseq_num_inner", 0) + 1
        SPUtils.put(BaseApplication.context, "leidianqlseq_num_inner", innerNum)
        val jsonObject = JSONObject()
        jsonObject["type"] = type.type
        jsonObject["ocode"] = type.ocode
        jsonObject["otype"] = type.otype
        jsonObject["time"] = System.currentTimeMillis()
        jsonObject["seq"] = innerNum
        // With data: if it parses to a map and Constants.notFirst is false, first=1 is added and
        // the map is serialized again; otherwise the original string is kept. Without data, a data
        // field holding first=1 is written only while notFirst is false.
        if (data != null && !TextUtils.isEmpty(data)) {
            val dataMap = JsonUtil.parseJsonToMap(data)
            if (dataMap != null && !Constants.notFirst) {
                dataMap["first"] = 1
                jsonObject["data"] = JsonUtil.parseMapToJson(dataMap)
            } else {
                jsonObject["data"] = data
            }

        } else {
            if (!Constants.notFirst) {
                val dataMap = HashMap<String, Any>()
                dataMap["first"] = 1
                jsonObject["data"] = JsonUtil.parseMapToJson(dataMap)
            }
        }
        // Video fields are added only when non-null. The data overload passes nulls, so they are
        // left out.
        videogroupid?.let {
            jsonObject["videogroupid"] = it
        }
        videotime?.let {
            jsonObject["videotime"] = it
        }

        videopaytime?.let {
            jsonObject["videopaytime"] = it
        }
        return jsonObject.toString()
    }

    /**
     * 日志时间使用客户端时间
     */
    private fun toInnerJsonObject(type: LogInnerType, data: String?): JSONObject {
        // Builds the same fields as toInnerJson but without the video fields, returns the object
        // itself, and advances the same sequence counter.
        val innerNum = SPUtils.get(BaseApplication.context, "leidianqlseq_num_inner", 0) + 1
        SPUtils.put(BaseApplication.context, "leidianqlseq_num_inner", innerNum)
        val jsonObject = JSONObject()
        jsonObject["type"] = type.type
        jsonObject["ocode"] = type.ocode
        jsonObject["otype"] = type.otype
        jsonObject["time"] = System.currentTimeMillis()
        jsonObject["seq"] = innerNum
        if (data != null && !TextUtils.isEmpty(data)) {
            val dataMap = JsonUtil.parseJsonToMap(data)
            if (dataMap != null && !Constants.notFirst) {
                dataMap["first"] = 1
                jsonObject["data"] = JsonUtil.parseMapToJson(dataMap)
            } else {
                jsonObject["data"] = data
            }

        } else {
            if (!Constants.notFirst) {
                val dataMap = HashMap<String, Any>()
                dataMap["first"] = 1
                jsonObject["data"] = JsonUtil.parseMapToJson(dataMap)
            }
        }

        return jsonObject
    }

    /**
     * 生成广告日志
     */
    private fun toAdJson(logAdType: LogAdType, type: String?, adInfo: Any?, adError: String?, toponADType: String?, toponPlacementID: String?, data: String?, taskId: String?, showEcpmInfo: Any?, showId: String?): String {
        val jsonObject = JSONObject()
        // type is the caller's event code string, while adcode and adtype come from logAdType.
        jsonObject["type"] = type
        jsonObject["adcode"] = logAdType.adcode
        jsonObject["adtype"] = logAdType.adtype
        jsonObject["time"] = System.currentTimeMillis()
        // When adInfo is null, a non-null showEcpmInfo adds showid; otherwise ecpm is set to 0.
        // Both cases write the ad format and placement id, and a non-null adInfo adds none of
        // these fields.
        if (adInfo == null) {
            if (showEcpmInfo != null) {
                jsonObject["showid"] = showId
                jsonObject["toponadformat"] = toponADType
                jsonObject["toponplacementid"] = toponPlacementID
            } else {
                jsonObject["ecpm"] = 0
                jsonObject["toponadformat"] = toponADType
                jsonObject["toponplacementid"] = toponPlacementID
            }
        }
        adError?.let {
            jsonObject["aderror"] = adError
        }
        // userkey is written only when a user id is stored.
        val uid = SPUtils.get(BaseApplication.context, "leidianqluser_uid", "")
        if (!TextUtils.isEmpty(uid)) {
            jsonObject["userkey"] = uid
        }
        if (data != null) {
            // Example: data {"k":1} with taskId t while notFirst is true gives data holding k and
            // taskId. Data that does not parse to a map is stored unchanged, and taskId is then
            // dropped.
            val dataMap = JsonUtil.parseJsonToMap(data)
            if (dataMap != null && !Constants.notFirst) {
                dataMap["first"] = 1
                taskId?.let {
                    dataMap["taskId"] = taskId
                }
                jsonObject["data"] = JsonUtil.parseMapToJson(dataMap)
            } else if (dataMap != null && taskId != null) {
                dataMap["taskId"] = taskId
                jsonObject["data"] = JsonUtil.parseMapToJson(dataMap)
            } else {
                jsonObject["data"] = data
            }
        } else {
            // Without data, the data field holds first=1 plus any taskId while notFirst is false.
            // After that, it holds only taskId, or is absent when taskId is null.
            if (!Constants.notFirst) {
                val dataMap = HashMap<String, Any>()
                dataMap["first"] = 1
                taskId?.let {
                    dataMap["taskId"] = taskId
                }
                jsonObject["data"] = JsonUtil.parseMapToJson(dataMap)
            } else {
                taskId?.let {
                    val dataMap = HashMap<String, Any>()
                    dataMap["taskId"] = taskId
                    jsonObject["data"] = JsonUtil.parseMapToJson(dataMap)
                }
            }
        }
        // The ad sequence counter is separate from the inner one and is advanced last, after the
        // rest of the record is built.
        val adNum = SPUtils.get(BaseApplication.context, "leidianqlseq_num_ad", 0) + 1
        SPUtils.put(BaseApplication.context, "leidianqlseq_num_ad", adNum)
        jsonObject["seq"] = adNum
        return jsonObject.toString()
    }

    /**
     * 生成广告日志
     */
    private fun toAdJsonObject(logAdType: LogAdType, type: String?, adInfo: Any?, adError: String?, toponADType: String?, toponPlacementID: String?, taskId: String?, showEcpmInfo: Any?, showId: String?): JSONObject {
        // Same as toAdJson, but without the data argument and without the ecpm 0 field; the data
        // field carries only first and taskId.
        val jsonObject = JSONObject()
        jsonObject["type"] = type
        jsonObject["adcode"] = logAdType.adcode
        jsonObject["adtype"] = logAdType.adtype
        jsonObject["time"] = System.currentTimeMillis()
        if (adInfo == null) {
            if (showEcpmInfo != null) {
                jsonObject["showid"] = showId
                jsonObject["toponadformat"] = toponADType
                jsonObject["toponplacementid"] = toponPlacementID
            } else {
                jsonObject["toponadformat"] = toponADType
                jsonObject["toponplacementid"] = toponPlacementID
            }
        }
        adError?.let {
            jsonObject["aderror"] = adError
        }
        val uid = SPUtils.get(BaseApplication.context, "leidianqluser_uid", "")
        if (!TextUtils.isEmpty(uid)) {
            jsonObject["userkey"] = uid
        }
        if (!Constants.notFirst) {
            val dataMap = HashMap<String, Any>()
            dataMap["first"] = 1
            taskId?.let {
                dataMap["taskId"] = taskId
            }
            jsonObject["data"] = JsonUtil.parseMapToJson(dataMap)
        } else {
            taskId?.let {
                val dataMap = HashMap<String, Any>()
                dataMap["taskId"] = taskId
                jsonObject["data"] = JsonUtil.parseMapToJson(dataMap)
            }
        }
        val adNum = SPUtils.get(BaseApplication.context, "leidianqlseq_num_ad", 0) + 1
        SPUtils.put(BaseApplication.context, "leidianqlseq_num_ad", adNum)
        jsonObject["seq"] = adNum
        return jsonObject
    }

    /**
     * 保活日志，按间隔上报（默认60秒）
     */
    fun upAlive(context: Context) {
        // Interval in seconds from the stored alive_time, default 60. Example: with 60, a call 59
        // s after the last send does nothing, and one at 60 s sends {"interval":60} as a K_ALIVE
        // event.
        val aTime = SPUtils.get(context, "alive_time", 60)
        if (System.currentTimeMillis() - lastUpTime >= aTime * 1000) {
            lastUpTime = System.currentTimeMillis()
            val jsonObject = JSONObject()
            jsonObject["interval"] = aTime
            sendInnerEvent(LogInnerType.K_ALIVE, jsonObject.toString())
        }
    }

    /**
     * Only builds the request Observable; each caller in this object subscribes and adds the
     * subscription to mCompositeSubscription.
     */
    fun reportInnerLog(map: Map<String, String>): Observable<BaseBean> {
        return ApiModel.instance.innerLog(map).compose(ScheTransFormer<BaseBean?>())
    }

    /**
     * Ad-log counterpart of the method above, used by every ad upload path in this object.
     */
    fun reportAdLog(map: Map<String, String>): Observable<BaseBean> {
        return ApiModel.instance.adLog(map).compose(ScheTransFormer<BaseBean?>())
    }
}
