package com.pelrerio.platform.ui.view

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelrerio.platform.R
import com.pelrerio.platform.viewmodel.MainViewModel

// 업데이트 다이얼로그들이 함께 쓰는 폰트
internal val gmarketSans = FontFamily(
    Font(R.font.gmarket_sans_medium)
)

/**
 * This is the dismissable variant. Tapping outside the dialog, pressing back and tapping "나중에" all
 * call onDismiss. The dialog keeps no visibility state of its own, so it stays on screen until the
 * caller stops composing it.
 */
@Composable
fun OptionalUpdateDialog(
    viewModel: MainViewModel,
    onDismiss: () -> Unit
    ) {
    // The context is captured during composition and used later in the click handler for
    // packageName and startActivity. If it is not an Activity, the safe cast yields null,
    // finishAffinity is skipped and the app stays open behind the store.
    val context = LocalContext.current

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val uri = Uri.parse(
                        "market://details?id=" + context.packageName
                    )

                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            uri
                        )
                    )
                    (context as? Activity)?.finishAffinity()
                },
                colors = ButtonDefaults.textButtonColors(
                    contentColor = Color.White
                )
            ) {
                // The click handler sends the store intent before finishing the activities.
                Text("업데이트")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = Color.White
                )
            ) {
                Text("나중에")
            }
        },
        title = {
            Text(
                text = "업데이트",
                fontWeight = FontWeight.Bold,
                fontFamily = gmarketSans,
                fontSize = 24.sp,
                color = Color.White
            )
        },
        text = {
            Text(
                text = viewModel.updateMessage.value,
                color = Color.White,
                fontFamily = gmarketSans,
            )
        },
        containerColor = Color(0xFF222222),
        titleContentColor = Color.White,
        textContentColor = Color.White
    )
}

/**
 * This is the blocking variant. onDismissRequest is an empty lambda and there is no dismissButton,
 * so back presses and outside taps do nothing.
 */
@Composable
fun MandatoryUpdateDialog(viewModel: MainViewModel) {
    val context = LocalContext.current

    AlertDialog(
        onDismissRequest = {},
        title = {
            Text(
                text = "필수 업데이트",
                fontWeight = FontWeight.Bold,
                fontFamily = gmarketSans,
                fontSize = 24.sp,
                color = Color.White
            )
        },
        text = {
            Text(
                text = viewModel.updateMessage.value,
                color = Color.White,
                fontFamily = gmarketSans,
            )
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val uri = Uri.parse("market://details?id=" + context.packageName)

                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            uri
                        )
                    )
                    (context as? Activity)?.finishAffinity()
                },
                colors = ButtonDefaults.textButtonColors(
                    contentColor = Color.White
                )
            ) {
                // This is the only way out of the dialog, and it leaves the app through the same
                // store-then-finishAffinity sequence as the optional dialog.
                Text("업데이트")
            }
        },
        containerColor = Color(0xFF222222),
        titleContentColor = Color.White,
        textContentColor = Color.White
    )
}
