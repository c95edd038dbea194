/*
 * Common supertype that makes every response expose an error code.
 */
package tw.com.quarotor.gvwelcome.response

abstract class ResponseBase {
    abstract val error: ResponseErrorCode
}
