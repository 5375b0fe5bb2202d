/*
 * Glide target that turns one participant's loaded profile picture into that participant's marker
 * icon. The bordered bitmap, with a 2 dp border scaled by screen density, is cached by memberNo
 * without a badge. If the participant has a message type, the badge is drawn only on the icon, and
 * appliedMessageTypes then records which badge value the marker shows, or null.
 */
package com.pelrerio.platform.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.naver.maps.map.overlay.Marker
import com.naver.maps.map.overlay.OverlayImage
import com.pelrerio.platform.manager.GroupExerciseDataManager
import com.pelrerio.platform.model.groupexercise.MessageType

class ProfileMarkerTarget(
    private val markerSize: Int,
    private val context: Context,
    private val profileBitmapCache: MutableMap<String, Bitmap>,
    private val participant: GroupExerciseDataManager.GroupExerciseLocation,
    private val marker: com.naver.maps.map.overlay.Marker,
    private val appliedMessageTypes: MutableMap<String, String?>
) : com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        try {
            // 프로필 이미지 처리 (배경 + 원형 테두리 추가)
            val processedBitmap =
                addCircleBorderWithBackground(
                    resource,
                    markerSize,
                    Color.WHITE,
                    2f * context.resources.displayMetrics.density,
                    Color.WHITE
                )

            // 캐시에 저장
            profileBitmapCache[participant.memberNo] = processedBitmap

            // 상태 배지 적용
            val badgeType = participant.messageType
            val finalBitmap = if (badgeType != null) {
                createProfileWithStatusBadge(context, processedBitmap, badgeType)
            } else {
                processedBitmap
            }

            marker.icon = OverlayImage.fromBitmap(finalBitmap)
            // This is written only after the icon is set, so a thrown exception leaves both the
            // old record and the old icon in place.
            appliedMessageTypes[participant.memberNo] = badgeType?.value
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onLoadCleared(placeholder: Drawable?) {
    }

    /**
     * A failed load leaves the marker's current icon and its recorded badge unchanged.
     */
    override fun onLoadFailed(errorDrawable: Drawable?) {
    }
}
