// Stand-in for the Kakao SDK (not served by any registry here): the client-side login error.
package com.kakao.sdk.common.model

/**
 * The real enum has more causes than these two.
 */
enum class ClientErrorCause { Cancelled, NotSupported }

class ClientError(val reason: ClientErrorCause, message: String? = reason.name) : Exception(message)
