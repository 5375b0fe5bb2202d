// Stand-in for the Kakao SDK (not served by any registry here): the signed-in Kakao user.
package com.kakao.sdk.user.model

data class Account(val email: String?)

/**
 * The real user and account carry many more fields.
 */
data class User(val id: Long?, val kakaoAccount: Account?)
