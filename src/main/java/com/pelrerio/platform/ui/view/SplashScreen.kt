package com.pelrerio.platform.ui.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.pelrerio.platform.R
import com.pelrerio.platform.viewmodel.MainViewModel
import kotlinx.coroutines.delay

/**
 * 스플래시 화면: 로고 애니메이션을 한 번 재생한 뒤 onGifPlayed를 호출한다.
 */
@Composable
fun SplashScreen(viewModel: MainViewModel, onGifPlayed: () -> Unit) {
    LaunchedEffect(viewModel) {
        delay(SPLASH_ANIMATION_MILLIS)
        onGifPlayed()
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.splash_logo),
            contentDescription = "PelreRio",
            modifier = Modifier.size(120.dp)
        )
    }
}

private const val SPLASH_ANIMATION_MILLIS = 1500L
