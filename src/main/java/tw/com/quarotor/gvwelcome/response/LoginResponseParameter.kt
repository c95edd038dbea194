/*
 * Login response that pairs the error code with a session token string.
 */
package tw.com.quarotor.gvwelcome.response

data class LoginResponseParameter(
    override val error: ResponseErrorCode,
    val sessionToken: String
) : ResponseBase()
