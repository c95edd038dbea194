/*
 * Response whose only field is the error code, for replies without other data.
 */
package tw.com.quarotor.gvwelcome.response

data class CommonResponseParameter(
    override val error: ResponseErrorCode
) : ResponseBase()
