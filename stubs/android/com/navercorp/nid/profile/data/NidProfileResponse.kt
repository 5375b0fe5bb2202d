// Stand-in for the Naver login SDK (not served by any registry here): the profile API's answer.
package com.navercorp.nid.profile.data

data class NidProfile(val id: String?, val email: String?, val name: String?)

/**
 * The real response also carries a result code and message.
 */
data class NidProfileResponse(val profile: NidProfile?)
