package com.pelrerio.platform.ui.theme

import androidx.compose.ui.graphics.Color

val black = Color(0xFF212121)
val gray000 = Color(0xFFF1F1F1)

val footerBackground = Color(0xFFFFFFFF)
val footerIconActive = Color(0xFF212121)
val footerIconInactive = Color(0xFFB4B4B4)
