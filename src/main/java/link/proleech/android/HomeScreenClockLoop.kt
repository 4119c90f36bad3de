/*
 * Runs forever and refreshes three shared states once per second: a UTC clock as HH:mm:ss, the
 * current epoch milliseconds, and a countdown to the next midnight in GMT+7. While the context is
 * a ComponentActivity below STARTED, it skips the updates but keeps polling every second. The loop
 * stops only when its coroutine is cancelled.
 */
package link.proleech.android

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.delay

suspend fun homeScreenClockLoop(
    context: Context,
    nowUtc: MutableState<String>,
    nowMs: MutableState<Long>,
    resetIn: MutableState<String>,
) {
    val utcFmt = SimpleDateFormat("HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    val resetTz = TimeZone.getTimeZone("GMT+7")
    while (true) {
        val activity = context as? ComponentActivity
        // The comparison is null-safe, so only a known lifecycle below STARTED gives false; a
        // context that is not an activity gives null and updates carry on.
        if (activity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == false) {
            delay(1000)
            continue
        }
        val now = Date()
        nowUtc.value = utcFmt.format(now)
        nowMs.value = System.currentTimeMillis()
        val cal = Calendar.getInstance(resetTz)
        val h = cal.get(Calendar.HOUR_OF_DAY)
        val m = cal.get(Calendar.MINUTE)
        val s = cal.get(Calendar.SECOND)
        // For example, 22:30:15 gives 86400 - 81015 = 5385 seconds, shown as 01:29:45; exactly
        // midnight gives 86400, shown as 24:00:00.
        val secs = ((24 * 3600) - (h * 3600 + m * 60 + s))
        val dh = secs / 3600
        val dm = (secs % 3600) / 60
        val dsec = secs % 60
        // Time left until midnight in GMT+7, as HH:mm:ss
        resetIn.value = String.format("%02d:%02d:%02d", dh, dm, dsec)
        delay(1000)
    }
}
