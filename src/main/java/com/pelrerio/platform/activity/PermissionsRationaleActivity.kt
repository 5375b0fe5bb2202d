/*
 * Shows one full-screen Compose explanation of step-count data use inside the app theme. Its only
 * action is a button that closes the activity through finish(), so control returns to whatever
 * launched it.
 */
package com.pelrerio.platform.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrerio.platform.ui.theme.Basic2sampleTheme
import timber.log.Timber

class PermissionsRationaleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Logs the launching intent and its action for debugging; nothing else is read from the
        // intent.
        Timber.d("PermissionsRationaleActivity onCreate - intent: ${intent}, action: ${intent?.action}")

        setContent {
            Basic2sampleTheme {
                // The Scaffold's inner padding is passed down so the column stays clear of the
                // insets the Scaffold reports.
                Scaffold() { innerPadding ->
                    RationaleScreen(onBackNavClick = { finish() }, modifier = Modifier.padding(innerPadding))
                }
            }
        }
    }
}

/**
 * Health Connect 권한 안내 화면: 걸음수를 왜 읽는지 설명한다.
 */
@Composable
private fun RationaleScreen(onBackNavClick: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, so the Scaffold padding comes before the fixed 24dp
    // margin, and children are spaced 16dp apart.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("걸음수 데이터 이용 안내", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "펠레리오는 Health Connect의 걸음수 기록을 읽어 오늘과 날짜별 걸음수를 보여 드리고 챌린지 달성 여부를 확인합니다. " +
                "걸음수는 이 목적에만 사용되며, 권한은 Health Connect 설정에서 언제든 해제할 수 있습니다.",
            fontSize = 15.sp
        )
        // The button spans the full width and runs onBackNavClick, which is the screen's only exit
        // apart from system back.
        Button(onClick = onBackNavClick, modifier = Modifier.fillMaxWidth()) {
            PermissionsRationaleConfirmLabel()
        }
    }
}
