package com.obdano.optimization.logreport

import android.os.Looper
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.sen.basic.base.BaseApplication
import com.sen.basic.constants.Constants
import com.sen.basic.util.SPUtils
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URLDecoder
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * What LogReportManager does, with the application Robolectric created from the manifest,
 * and net.ApiModel posting to a MockWebServer.
 */
@RunWith(RobolectricTestRunner::class)
class LogReportManagerTest {

    companion object {
        const val INNER = "leidianqllog_crash_inner"
        const val AD = "leidianqllog_crash_ad"
        const val OAID = "leidianqluser_oaid"

        @Volatile
        var failing = false

        val server = MockWebServer().apply {
            setDispatcher(object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    if (failing) MockResponse().setResponseCode(500)
                    else MockResponse().setBody("""{"code":0,"msg":"ok"}""")
            })
            start()
            System.setProperty("logserver.url", url("/").toString())
        }
    }

    private val context get() = BaseApplication.context!!
    private val mainLooper get() = shadowOf(Looper.getMainLooper())
    private val slot = LogAdType("1001", "banner")

    @Before
    fun reset() {
        failing = false
        LogReportManager.getUserOaidFinish = false
        Constants.notFirst = false
        // The object outlives each test, while Robolectric drops the timer's pending messages.
        LogReportManager::class.java.getDeclaredField("mCrashTimer").apply { isAccessible = true }.set(null, null)
    }

    private fun timerRound() {
        mainLooper.idle()
        mainLooper.idleFor(Duration.ofSeconds(10))
    }

    private fun take(): RecordedRequest =
        server.takeRequest(5, TimeUnit.SECONDS) ?: throw AssertionError("nothing reached the server")

    private fun assertNothingSent() = assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))

    private fun form(request: RecordedRequest): Map<String, String> =
        request.body.clone().readUtf8().split("&").associate {
            val (key, value) = it.split("=")
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun events(request: RecordedRequest): List<JSONObject> =
        JSON.parseArray(form(request)["json"], JSONObject::class.java)

    private fun cached(key: String): List<JSONObject> {
        val saved = SPUtils.get(context, key, "")
        return if (saved.isEmpty()) emptyList() else JSON.parseArray(saved, String::class.java).map { JSON.parseObject(it) }
    }

    private fun data(event: JSONObject): JSONObject = JSON.parseObject(event.getString("data"))

    private fun idleUntil(done: () -> Boolean) {
        repeat(250) {
            mainLooper.idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    @Test
    fun sendInnerEventIsCachedAndTheTimerUploadsItOnceTheOaidIsKnown() {
        SPUtils.put(context, "leidianqluser_token", "tok")
        LogReportManager.sendInnerEvent(LogInnerType.K_ALIVE)
        LogReportManager.sendInnerEvent(LogInnerType.K_ALIVE, "group-1", 120, 30)
        timerRound()
        assertNothingSent()
        assertEquals(2, cached(INNER).size)

        SPUtils.put(context, OAID, "oaid")
        mainLooper.idleFor(Duration.ofSeconds(10))
        val request = take()
        assertEquals("/log/inner", request.path)
        val events = events(request)
        assertEquals("tok", form(request)["token"])
        val plain = events[0]
        assertEquals(listOf("A0101", "alive", "app"), listOf(plain["type"], plain["ocode"], plain["otype"]))
        assertTrue(plain.containsKey("time"))
        assertEquals(mapOf("first" to 1), data(plain))
        assertFalse(plain.containsKey("videogroupid"))
        val video = events[1]
        assertEquals(listOf("group-1", 120, 30), listOf(video["videogroupid"], video["videotime"], video["videopaytime"]))
        assertTrue(cached(INNER).isEmpty())
    }

    @Test
    fun sendOutInnerEventIsUploadedWithoutWaitingForTheOaid() {
        LogReportManager.sendOutInnerEvent(LogInnerType.K_ALIVE)
        timerRound()
        assertEquals(1, events(take()).size)
    }

    @Test
    fun aShowEventUploadsTheAdListAtOnceAndOtherAdEventsWaitForTheTimer() {
        LogReportManager.getUserOaidFinish = true
        SPUtils.put(context, "leidianqluser_uid", "user-7")
        LogReportManager.sendAdEvent(slot, LogReportManager.adLoad, "banner", "p1")
        assertNothingSent()
        LogReportManager.sendAdEvent(slot, LogReportManager.adShow, "banner", "p1", """{"k":"v"}""", "task-1")
        val request = take()
        assertEquals("/log/ad", request.path)
        val (load, show) = events(request)
        assertEquals(LogReportManager.adLoad, load["type"])
        assertEquals(listOf("B0102", "1001", "banner", 2), listOf(show["type"], show["adcode"], show["adtype"], show["seq"]))
        assertEquals(listOf("banner", "p1", 0, "user-7"),
                listOf(show["toponadformat"], show["toponplacementid"], show["ecpm"], show["userkey"]))
        assertEquals(mapOf("k" to "v", "first" to 1, "taskId" to "task-1"), data(show))

        LogReportManager.sendAdEvent(slot, LogReportManager.adClick, "banner", "p1")
        assertNothingSent()
        timerRound()
        assertEquals(listOf(LogReportManager.adClick), events(take()).map { it["type"] })
    }

    @Test
    fun refreshCrashDataUploadsBothCachedLists() {
        LogReportManager.sendInnerEvent(LogInnerType.K_ALIVE)
        LogReportManager.sendAdEvent(slot, LogReportManager.adClick, "banner", "p1")
        LogReportManager.refreshCrashData(context)
        assertEquals(setOf("/log/inner", "/log/ad"), setOf(take().path, take().path))
        assertTrue(cached(INNER).isEmpty() && cached(AD).isEmpty())
    }

    @Test
    fun aFailedUploadPutsItsBatchBackBehindTheEventsSavedMeanwhile() {
        failing = true
        LogReportManager.sendInnerEvent(LogInnerType.K_ALIVE)
        LogReportManager.sendAdEvent(slot, LogReportManager.adClick, "banner", "p1")
        LogReportManager.refreshCrashData(context)
        take()
        take()
        LogReportManager.sendInnerEvent(LogInnerType.K_ALIVE)
        LogReportManager.sendAdEvent(slot, LogReportManager.adLoad, "banner", "p1")
        idleUntil { cached(INNER).size == 2 && cached(AD).size == 2 }
        assertEquals(listOf(2, 1), cached(INNER).map { it["seq"] })
        assertEquals(listOf(LogReportManager.adLoad, LogReportManager.adClick), cached(AD).map { it["type"] })
    }

    @Test
    fun upAliveRecordsAKeepAliveAtMostOncePerInterval() {
        LogReportManager.upAlive(context)
        LogReportManager.upAlive(context)
        assertEquals(listOf(mapOf("interval" to 60, "first" to 1)), cached(INNER).map { data(it) })
        SPUtils.put(context, "alive_time", 0)
        LogReportManager.upAlive(context)
        assertEquals(mapOf("interval" to 0, "first" to 1), data(cached(INNER)[1]))
    }

    @Test
    fun reportLogPostsTheFormWhenSubscribedAndAnswersOnTheMainThread() {
        val onMain = mutableListOf<Boolean>()
        val inner = LogReportManager.reportInnerLog(mapOf("json" to "[]", "token" to "t1"))
        val ad = LogReportManager.reportAdLog(mapOf("json" to """[{"a":1}]""", "token" to "t2"))
        assertNothingSent()
        inner.subscribe { onMain += Looper.myLooper() == Looper.getMainLooper() }
        val innerRequest = take()
        assertEquals("/log/inner", innerRequest.path)
        assertEquals(mapOf("json" to "[]", "token" to "t1"), form(innerRequest))
        ad.subscribe { onMain += Looper.myLooper() == Looper.getMainLooper() }
        val adRequest = take()
        assertEquals("/log/ad", adRequest.path)
        assertEquals(mapOf("json" to """[{"a":1}]""", "token" to "t2"), form(adRequest))
        idleUntil { onMain.size == 2 }
        assertEquals(listOf(true, true), onMain)
    }

    @Test
    fun saveCrashLogNewKeepsEachEventOnceInAStringSetOnTheSingleExecutor() {
        LogReportManager.saveInnerCrashLogNew(context, """{"a":1}""")
        LogReportManager.saveInnerCrashLogNew(context, """{"a":1}""")
        LogReportManager.saveInnerCrashLogNew(context, """{"b":2}""")
        LogReportManager.saveAdCrashLogNew(context, """{"c":3}""")
        SingleLineUtil.instance!!.single.submit {}.get()
        assertEquals(setOf("""{"a":1}""", """{"b":2}"""), SPUtils.get(context, INNER, emptySet<String>()))
        assertEquals(setOf("""{"c":3}"""), SPUtils.get(context, AD, emptySet<String>()))
    }

    @Test
    fun seqCountersAreSeparateAndCountUp() {
        LogReportManager.sendInnerEvent(LogInnerType.K_ALIVE)
        LogReportManager.sendAdEvent(slot, LogReportManager.adClick, "banner", "p1")
        LogReportManager.sendInnerEvent(LogInnerType.K_ALIVE)
        LogReportManager.sendAdEvent(slot, LogReportManager.adClick, "banner", "p1")
        assertEquals(listOf(1, 2), cached(INNER).map { it["seq"] })
        assertEquals(listOf(1, 2), cached(AD).map { it["seq"] })
    }

    @Test
    fun innerDataGetsTheFirstFlagUntilNotFirstAndOtherDataIsSentAsItIs() {
        LogReportManager.sendInnerEvent(LogInnerType.K_ALIVE, """{"page":"home","n":5}""")
        LogReportManager.sendInnerEvent(LogInnerType.K_ALIVE, "plain text")
        Constants.notFirst = true
        LogReportManager.sendInnerEvent(LogInnerType.K_ALIVE, """{"page":"home"}""")
        LogReportManager.sendInnerEvent(LogInnerType.K_ALIVE)
        val events = cached(INNER)
        assertEquals(mapOf("page" to "home", "n" to 5, "first" to 1), data(events[0]))
        assertEquals("plain text", events[1]["data"])
        assertEquals("""{"page":"home"}""", events[2]["data"])
        assertFalse(events[3].containsKey("data"))
    }

    @Test
    fun adDataCarriesTheFirstFlagUntilNotFirstAndTheTaskId() {
        LogReportManager.sendAdEvent(slot, LogReportManager.adClick, Any(), "banner", "task-1")
        Constants.notFirst = true
        LogReportManager.sendAdEvent(slot, LogReportManager.adClick, "banner", "p1", """{"k":"v"}""", "task-2")
        LogReportManager.sendAdEvent(slot, LogReportManager.adClick, Any(), "banner", "task-3")
        LogReportManager.sendAdEvent(slot, LogReportManager.adClick, "banner", "p1", "not json")
        LogReportManager.sendAdEvent(slot, LogReportManager.adClick, Any(), "banner")
        val events = cached(AD)
        assertEquals(mapOf("first" to 1, "taskId" to "task-1"), data(events[0]))
        assertEquals(mapOf("k" to "v", "taskId" to "task-2"), data(events[1]))
        assertEquals(mapOf("taskId" to "task-3"), data(events[2]))
        assertEquals("not json", events[3]["data"])
        assertFalse(events[4].containsKey("data"))
    }

    @Test
    fun adFormatPlacementAndEcpmComeOnlyWithoutAdInfoAndUserkeyOnlyWithAStoredUser() {
        LogReportManager.sendAdEvent(slot, LogReportManager.adClick, Any(), "banner")
        SPUtils.put(context, "leidianqluser_uid", "user-7")
        LogReportManager.sendAdEvent(slot, LogReportManager.adFail, "banner", "p1")
        val (withInfo, withoutInfo) = cached(AD)
        assertTrue(listOf("toponadformat", "toponplacementid", "ecpm", "userkey", "aderror").none { withInfo.containsKey(it) })
        assertEquals(listOf("banner", "p1", 0, "user-7"),
                listOf(withoutInfo["toponadformat"], withoutInfo["toponplacementid"], withoutInfo["ecpm"], withoutInfo["userkey"]))
        assertFalse(withoutInfo.containsKey("aderror"))
    }

    @Test
    fun aShowEventIsOnlyCachedWhileTheOaidIsUnknown() {
        LogReportManager.sendAdEvent(slot, LogReportManager.adShow, "banner", "p1")
        assertNothingSent()
        assertEquals(1, cached(AD).size)
        SPUtils.put(context, OAID, "oaid")
        LogReportManager.sendAdEvent(slot, LogReportManager.adShow, "banner", "p1")
        assertEquals(2, events(take()).size)
    }

    @Test
    fun aNullTypeRecordsNothing() {
        LogReportManager.sendInnerEvent(null)
        LogReportManager.sendInnerEvent(null, "{}")
        LogReportManager.sendInnerEvent(null, "group-1", 1, 1)
        LogReportManager.sendOutInnerEvent(null)
        LogReportManager.sendAdEvent(null, LogReportManager.adShow, "banner", "p1")
        LogReportManager.sendAdEvent(null, LogReportManager.adShow, "banner", "p1", "{}")
        LogReportManager.sendAdEvent(null, LogReportManager.adShow, "banner", "p1", "{}", "task-1")
        LogReportManager.sendAdEvent(null, LogReportManager.adShow, Any(), "banner")
        LogReportManager.sendAdEvent(null, LogReportManager.adShow, Any(), "banner", "task-1")
        assertTrue(cached(INNER).isEmpty() && cached(AD).isEmpty())
    }
}
