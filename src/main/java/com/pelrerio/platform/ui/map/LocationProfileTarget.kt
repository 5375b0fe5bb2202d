/*
 * Glide target that turns the loaded profile picture into the icon for the map's own location
 * overlay. It adds a white background and border, publishes that bitmap without a badge through
 * myProfileBitmap, and then adds a status badge when a message type is set. Any exception while
 * processing, or a failed load, falls back to the default profile icon.
 */
package com.pelrerio.platform.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.compose.runtime.MutableState
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.naver.maps.map.NaverMap
import com.naver.maps.map.overlay.OverlayImage
import com.pelrerio.platform.model.groupexercise.MessageType

class LocationProfileTarget(
    private val backgroundSize: Int,
    private val myStatusMessageType: MessageType?,
    private val context: Context,
    private val map: NaverMap,
    private val myProfileBitmap: MutableState<Bitmap?>,
    private val iconSize: Int,
) : com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        try {
            val processedBitmap =
                addCircleBorderWithBackground(
                    resource,
                    backgroundSize,
                    Color.WHITE,
                    2f,
                    Color.WHITE
                )
            // Stored before the badge is added, so anything reading this state gets the plain
            // bordered picture.
            myProfileBitmap.value = processedBitmap

            val finalBitmap = if (myStatusMessageType != null) {
                createProfileWithStatusBadge(context, processedBitmap, myStatusMessageType)
            } else {
                processedBitmap
            }

            map.locationOverlay.icon = OverlayImage.fromBitmap(finalBitmap)
        } catch (e: Exception) {
            e.printStackTrace()
            map.locationOverlay.icon = getDefaultProfileIcon(
                context,
                backgroundSize,
                backgroundSize
            )
        }
    }

    /**
     * Nothing to release here, so the overlay keeps whatever icon it last had.
     */
    override fun onLoadCleared(placeholder: Drawable?) {
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        map.locationOverlay.icon = getDefaultProfileIcon(context, iconSize, backgroundSize)
    }
}
