package tw.com.quarotor.gvwelcome.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Formats POSIX times in seconds, in UTC; callers add the client's time difference themselves.
 */
object DateTimeUtil {

    fun convertUTCPosixTimeToStringWithFormat(pattern: String, posixTimeSeconds: Long): String {
        val format = SimpleDateFormat(pattern, Locale.getDefault())
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(posixTimeSeconds * 1000))
    }

    fun convertUTCPosixTimeToString_HHmm(posixTimeSeconds: Long): String {
        return convertUTCPosixTimeToStringWithFormat("HH:mm", posixTimeSeconds)
    }
}
