/*
 * Models a session-bound time update request; Gson maps each property to the snake_case JSON key
 * in its annotation.
 */
package tw.com.quarotor.gvwelcome.request

import com.google.gson.annotations.SerializedName

data class UpdateTimeRequest(
    @SerializedName("command") override val command: String,
    @SerializedName("session_token") val sessionToken: String,
    @SerializedName("time_info") val timeInfo: TimeInfo
) : RequestBase() {

    /**
     * Nested payload sent under time_info, pairing a timestamp with a minute difference.
     */
    data class TimeInfo(
        @SerializedName("timestamp") val timestamp: Long,
        @SerializedName("time_diff_min") val timeDiffMin: Int
    )
}
