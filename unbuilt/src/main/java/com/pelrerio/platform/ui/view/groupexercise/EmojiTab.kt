package com.pelrerio.platform.ui.view.groupexercise

import com.pelrerio.platform.model.groupexercise.CommunicationCategory

/** 이모지 탭 — '응원'(TEAM+PACE), '알림'(ALERT), '상태'(STATUS). */
private enum class EmojiTab(val label: String, val categories: List<CommunicationCategory>) {
    /**
     * The cheer tab covers two categories, so filtering must match any category in the list, not
     * just one.
     */
    CHEER("응원", listOf(CommunicationCategory.TEAM, CommunicationCategory.PACE)),
    ALERT("알림", listOf(CommunicationCategory.ALERT)),
    STATUS("상태", listOf(CommunicationCategory.STATUS)),
}
