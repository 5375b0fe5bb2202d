package com.pelrerio.platform.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier
import com.pelrerio.platform.ui.theme.Basic2sampleTheme
import timber.log.Timber

class PermissionsRationaleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("PermissionsRationaleActivity onCreate - intent: ${intent}, action: ${intent?.action}")

        setContent {
            Basic2sampleTheme {
                // Padding from the scaffold is passed down so the rationale content is not drawn
                // under system or app bars.
                Scaffold() { innerPadding ->
                    RationaleScreen(onBackNavClick = { finish() }, modifier = Modifier.padding(innerPadding))
                }
            }
        }
    }
}
