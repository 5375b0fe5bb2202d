// Stand-in for the Naver login SDK (not served by any registry here): the profile call's callback.
package com.navercorp.nid.profile

interface NidProfileCallback<T> {
    fun onSuccess(response: T)
    fun onFailure(httpStatus: Int, message: String)
    fun onError(errorCode: Int, message: String)
}
