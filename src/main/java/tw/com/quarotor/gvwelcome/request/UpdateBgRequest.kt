/*
 * Describes, for Gson, the JSON body of a request that carries a session token and background
 * settings: layout style, date and time overlays, a logo and a live camera source. Nested data
 * classes mirror the nested objects under bg_info, and the enums map their constants to numeric
 * strings on the wire, so the Kotlin constant names never appear in the JSON.
 */
package tw.com.quarotor.gvwelcome.request

import com.google.gson.annotations.SerializedName

data class UpdateBgRequest(
    @SerializedName(value = "command")
    override val command: String,
    @SerializedName(value = "session_token")
    val sessionToken: String,
    @SerializedName(value = "bg_info")
    val bgInfo: BgInfo,

) : RequestBase() {
    data class BgInfo (
        @SerializedName(value = "layout_style")
        private val _layoutStyle: LAYOUT_STYLE_ENUM?,
        @SerializedName(value = "date")
        val date: Date,
        @SerializedName(value = "time")
        val time : Time,
        @SerializedName(value = "logo")
        val logo: Logo,
        @SerializedName(value = "live")
        val live: Live,

    ) {
        /**
         * Gson leaves _layoutStyle null when layout_style is absent, JSON null or not one of "1"
         * to "4"; this getter then falls back to VERTICAL_16_9_LIVE, so a body with
         * "layout_style":"9" reads as that style.
         */
        val layoutStyle: LAYOUT_STYLE_ENUM get() = _layoutStyle?:LAYOUT_STYLE_ENUM.VERTICAL_16_9_LIVE
        data class Date(
            @SerializedName(value = "pos")
            val pos: POSISTION_ENUM,
            @SerializedName(value = "format")
            val format: DATE_FORMAT_ENUM,
            @SerializedName(value = "font_level")
            val fontLevel: FONT_LEVEL_ENUM,
        )
        /**
         * Unlike Date, format here is a plain Int taken as given, with no enum limiting its
         * values.
         */
        data class Time(
            @SerializedName(value = "pos")
            val pos: POSISTION_ENUM,
            @SerializedName(value = "format")
            val format:Int,
            @SerializedName(value = "font_level")
            val fontLevel: FONT_LEVEL_ENUM,
        )
        data class Logo(
            @SerializedName(value = "pos")
            val pos: POSISTION_ENUM,
            @SerializedName(value = "img")
            val img: String,
        )
        /**
         * The JSON key addr is read into ip, which is the only var in these classes, so it can be
         * changed after parsing.
         */
        data class Live(
            @SerializedName(value = "addr")
            var ip: String,
            @SerializedName(value = "port")
            val port: Int,
            @SerializedName(value = "username")
            val username: String,
            @SerializedName(value = "password")
            val password: String,
            @SerializedName(value = "cam_idx")
            val camIdx: Int,
        )

        /**
         * Each constant is written as its quoted digit string, so VERTICAL_9_16_LIVE becomes "4",
         * and reading "4" maps back to it.
         */
        enum class LAYOUT_STYLE_ENUM {
            @SerializedName(value = "1")
            HORIZONTAL_16_9_LIVE,
            @SerializedName(value = "2")
            RESERVED,
            @SerializedName(value = "3")
            VERTICAL_16_9_LIVE,
            @SerializedName(value = "4")
            VERTICAL_9_16_LIVE,
        }
        /**
         * Corner placement shared by Date, Time and Logo; "1" to "4" map to the four corners in
         * declaration order.
         */
        enum class POSISTION_ENUM {
            @SerializedName(value = "1")
            LEFT_TOP,
            @SerializedName(value = "2")
            RIGHT_TOP,
            @SerializedName(value = "3")
            LEFT_BOTTOM,
            @SerializedName(value = "4")
            RIGHT_BOTTOM,
        }
        enum class FONT_LEVEL_ENUM {
            @SerializedName(value = "1")
            LEVEL_1,
            @SerializedName(value = "2")
            LEVEL_2,
            @SerializedName(value = "3")
            LEVEL_3,
            @SerializedName(value = "4")
            LEVEL_4,
            @SerializedName(value = "5")
            LEVEL_5
        }
        enum class DATE_FORMAT_ENUM {
            @SerializedName(value = "1")
            YYYY_MM_DD,
            @SerializedName(value = "2")
            MM_DD_YYYY,
            @SerializedName(value = "3")
            DD_MM_YYYY,
            @SerializedName(value = "4")
            YY_MM_DD,
            @SerializedName(value = "5")
            MM_DD_YY,
            @SerializedName(value = "6")
            DD_MM_YY,
        }
    }
}
