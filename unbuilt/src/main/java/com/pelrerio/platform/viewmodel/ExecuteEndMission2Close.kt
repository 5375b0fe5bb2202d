/*
 * Closes through emitClose with false and null, the same arguments the close paths elsewhere in
 * these files use.
 */
package com.pelrerio.platform.viewmodel

internal suspend fun executeEndMission2Close(
    model: ChallengeViewModel
) {
    model.emitClose(false, null)
}
