package com.pelrerio.platform.ui.view.challenge.gpsmission

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrerio.platform.ui.theme.pretendard

/**
 * GPS 미션 결과 화면: 제목과 안내, 두 미션, 소요 시간과 두 번째 지표를 보여 주고 닫기로 끝낸다.
 */
@Composable
fun GpsMissionResultContent(
    title: String,
    description: String,
    mission1Description: String,
    mission2Description: String,
    elapsedTime: String,
    secondStatLabel: String,
    secondStatValue: String,
    onClose: () -> Unit
) {
    val statusBarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navigationBarBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF212121))
            .padding(top = statusBarTop, bottom = navigationBarBottom + 16.dp, start = 20.dp, end = 20.dp)
    ) {
        Box(modifier = Modifier.fillMaxWidth().height(56.dp)) {
            IconButton(
                onClick = onClose,
                modifier = Modifier.align(Alignment.CenterEnd),
                content = ComposableSingletonsGpsMissionResultContentKt.closeIcon
            )
        }
        Text(title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = pretendard)
        Spacer(Modifier.height(8.dp))
        Text(description, color = Color(0xFFB4B4B4), fontSize = 15.sp, fontFamily = pretendard, lineHeight = 22.sp)
        Spacer(Modifier.height(24.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF333333), RoundedCornerShape(8.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("1  $mission1Description", color = Color.White, fontSize = 15.sp, fontFamily = pretendard)
            Text("2  $mission2Description", color = Color.White, fontSize = 15.sp, fontFamily = pretendard)
        }
        Spacer(Modifier.height(24.dp))
        Row(modifier = Modifier.fillMaxWidth()) {
            ResultStat("소요 시간", elapsedTime, Modifier.weight(1f))
            ResultStat(secondStatLabel, secondStatValue, Modifier.weight(1f))
        }
        Spacer(Modifier.weight(1f))
        Button(
            onClick = onClose,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(4.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEA5514), contentColor = Color.White)
        ) {
            Text("확인", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = pretendard)
        }
    }
}

@Composable
private fun ResultStat(label: String, value: String, modifier: Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = pretendard, textAlign = TextAlign.Center)
        Text(label, color = Color(0xFF909090), fontSize = 13.sp, fontFamily = pretendard)
    }
}
