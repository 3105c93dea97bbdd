package com.obdano.optimization.logreport

import android.os.Looper
import com.sen.basic.base.BaseApplication
import com.sen.basic.util.SPUtils
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Example, kept out of the normal test run: the sends as the app calls them, against the log
 * server stand-in (stubs/LogServer.java). The README says how to run it.
 */
@RunWith(RobolectricTestRunner::class)
class LogReportExample {

    @Test
    fun sendEventsToTheLogServer() {
        val context = BaseApplication.context!!
        val mainLooper = shadowOf(Looper.getMainLooper())
        SPUtils.put(context, "leidianqluser_token", "example-token")
        // The app sets this once it has the OAID.
        LogReportManager.getUserOaidFinish = true

        LogReportManager.sendInnerEvent(LogInnerType.K_ALIVE, """{"page":"home"}""")
        LogReportManager.sendInnerEvent(LogInnerType.K_ALIVE, "group-1", 120, 30)
        val splash = LogAdType("1001", "splash")
        // A show event is uploaded at once; the click waits for the timer round.
        LogReportManager.sendAdEvent(splash, LogReportManager.adShow, "splash", "placement-1")
        LogReportManager.sendAdEvent(splash, LogReportManager.adClick, "splash", "placement-1")
        LogReportManager.upAlive(context)
        waitForAnswers(mainLooper)

        // The timer round, 10 seconds on.
        mainLooper.idleFor(Duration.ofSeconds(10))
        waitForAnswers(mainLooper)
        println("left in the cache: inner=" + SPUtils.get(context, "leidianqllog_crash_inner", "") +
                " ad=" + SPUtils.get(context, "leidianqllog_crash_ad", ""))
    }

    private fun waitForAnswers(mainLooper: org.robolectric.shadows.ShadowLooper) {
        repeat(20) {
            Thread.sleep(100)
            mainLooper.idle()
        }
    }
}
