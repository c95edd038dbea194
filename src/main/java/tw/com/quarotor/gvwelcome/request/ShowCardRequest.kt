/*
 * Models a show-card request as Gson-mapped data, with each property bound to its JSON key through
 * @SerializedName.
 */
package tw.com.quarotor.gvwelcome.request

import com.google.gson.annotations.SerializedName

/**
 * Overrides the command declared by RequestBase; card is required, while cardDetail is nullable,
 * so a request can omit the detail block.
 */
data class ShowCardRequest(

    @SerializedName("command")
    override val command: String,



    @SerializedName("card")
    val card: Card,

    @SerializedName("card_detail")
    val cardDetail: CardDetail?

) : RequestBase() {

    /**
     * Pairs an image string with a duration and a Long timestamp.
     */
    data class Card(
        @SerializedName("duration")
        val duration: Int,
        @SerializedName("img")
        val img: String,
        @SerializedName("timestamp")
        val timestamp: Long)

    /**
     * Several Kotlin names differ from their JSON keys, so faceImage, welcome and bgColorType map
     * to "face_img", "welcome_text" and "bg_color_type".
     */
    data class CardDetail(
        @SerializedName("duration")
        val duration: Int,
        @SerializedName("timestamp")
        val timestamp: Long,
        @SerializedName("face_img")
        val faceImage: String,
        @SerializedName("name")
        val name: String,
        @SerializedName("text1")
        val text1: String,
        @SerializedName("text2")
        val text2: String,
        @SerializedName("group")
        val group: String,
        @SerializedName("welcome_text")
        val welcome: String,
        @SerializedName("bg_color_type")
        val bgColorType: Int
    )


}
