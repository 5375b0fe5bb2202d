package com.pelrerio.platform.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.naver.maps.geometry.LatLng
import com.naver.maps.map.NaverMap
import com.naver.maps.map.overlay.CircleOverlay
import com.naver.maps.map.overlay.Overlay
import com.naver.maps.map.overlay.OverlayImage
import com.pelrerio.platform.R
import com.pelrerio.platform.model.groupexercise.MessageType

/** 지도에 반경 원을 그려 반환한다 (지울 때는 remove) */
fun NaverMap.drawCircle(
    center: LatLng,
    radius: Double,
    color: Color,
    outlineColor: Color,
    outlineWidth: Int
): CircleOverlay = CircleOverlay().also {
    it.center = center
    it.radius = radius
    it.color = color.toArgb()
    it.outlineColor = outlineColor.toArgb()
    it.outlineWidth = outlineWidth
    it.map = this
}

/** 지도에서 오버레이를 내린다 */
fun Overlay.remove() {
    map = null
}

/**
 * 사진을 size×size 원으로 잘라 배경색 원 위에 얹고 테두리를 두른다.
 */
fun addCircleBorderWithBackground(
    source: Bitmap,
    size: Int,
    backgroundColor: Int,
    borderWidth: Float,
    borderColor: Int
): Bitmap {
    val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val radius = size / 2f
    canvas.drawCircle(radius, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = backgroundColor })

    val inner = radius - borderWidth
    val scale = (inner * 2) / minOf(source.width, source.height)
    val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
        setLocalMatrix(Matrix().apply {
            setScale(scale, scale)
            postTranslate(radius - source.width * scale / 2, radius - source.height * scale / 2)
        })
    }
    canvas.drawCircle(radius, radius, inner, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader })
    canvas.drawCircle(radius, radius, radius - borderWidth / 2, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = borderWidth
        color = borderColor
    })
    return output
}

/** 상태 메시지 아이콘(assets)을 프로필 오른쪽 아래에 배지로 붙인다 */
fun createProfileWithStatusBadge(context: Context, profile: Bitmap, messageType: MessageType): Bitmap {
    val badge = context.assets.open(messageType.icon).use { BitmapFactory.decodeStream(it) } ?: return profile
    val badgeSize = profile.width / 2
    val output = Bitmap.createBitmap(profile.width + badgeSize / 2, profile.height + badgeSize / 2, Bitmap.Config.ARGB_8888)
    Canvas(output).apply {
        drawBitmap(profile, 0f, 0f, null)
        drawBitmap(
            Bitmap.createScaledBitmap(badge, badgeSize, badgeSize, true),
            (output.width - badgeSize).toFloat(), (output.height - badgeSize).toFloat(), null
        )
    }
    return output
}

/** 프로필 사진이 없을 때 쓰는 기본 아이콘 */
fun getDefaultProfileIcon(context: Context, width: Int, height: Int): OverlayImage {
    val icon = BitmapFactory.decodeResource(context.resources, R.drawable.ic_map_profile)
    return OverlayImage.fromBitmap(Bitmap.createScaledBitmap(icon, width, height, true))
}
