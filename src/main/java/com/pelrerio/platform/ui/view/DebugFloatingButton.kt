/*
 * Draws a draggable blue circular debug button over the screen and, when it is tapped, a dialog of
 * debug actions. All state lives in flows on PelreRioApp: showDebugFloatingButton decides whether
 * anything renders, floatingButtonOffset holds the button position, and showDebugMenu opens and
 * closes the dialog. Dragging writes new offsets back to the shared flow, and the offset modifier
 * then moves the button. Each menu action either emits a WebViewCommand on webViewCommandFlow or
 * starts an activity, then closes the menu.
 */
package com.pelrerio.platform.ui.view

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.pelrerio.platform.PelreRioApp
import com.pelrerio.platform.activity.NativeActivity
import com.pelrerio.platform.activity.TestActivity
import com.dortalor.basic2.webview.WebViewModule
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun DebugFloatingButton(
    getWebViewModule: () -> WebViewModule? = { null }
) {
    // collectAsState subscribes to the shared flows, so a change made anywhere, including by this
    // composable's own handlers, recomposes it with the new value.
    val showDebugButton by PelreRioApp.showDebugFloatingButton.collectAsState()
    val offset by PelreRioApp.floatingButtonOffset.collectAsState()
    val showMenu by PelreRioApp.showDebugMenu.collectAsState()
    val context = LocalContext.current
    // The scope is tied to this composition and lets the click handlers call the suspending emit.
    // Coroutines still running are cancelled when the button leaves the composition.
    val scope = rememberCoroutineScope()

    // 调试按钮未开启时不显示
    if (!showDebugButton) {
        // The return comes after the subscriptions are set up, so the button shows up again as
        // soon as the flag turns true.
        return
    }

    // 添加悬浮调试按钮
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // 悬浮按钮
        Box(
            modifier = Modifier
                .offset { IntOffset(offset.x.roundToInt(), offset.y.roundToInt()) }
                .size(50.dp)
                .shadow(5.dp, CircleShape)
                .background(Color.Blue, CircleShape)
                .pointerInput(Unit) {
                    // pointerInput is keyed on Unit, so this gesture block is not restarted on
                    // recomposition. onDragStart uses compareAndSet so it only writes the flag
                    // when the menu is actually open.
                    detectDragGestures(
                        // 开始拖动时关闭调试菜单
                        onDragStart = {
                            PelreRioApp.showDebugMenu.compareAndSet(true, false)
                        }
                    ) { change, dragAmount ->
                        change.consume()
                        // offset is a delegated State, so each read here returns the latest
                        // collected value rather than the value at composition. Each event adds
                        // its delta, so offset (100, 200) with a drag of (5, -3) gives (105, 197).
                        val newX = offset.x + dragAmount.x
                        val newY = offset.y + dragAmount.y
                        // Writing the shared flow triggers recomposition, and the offset lambda
                        // above reads the new value when the button is placed.
                        PelreRioApp.floatingButtonOffset.value = Offset(newX, newY)
                    }
                }
                .padding(8.dp)
        ) {
            // The toggle uses showMenu as read at the last composition, so a tap opens a closed
            // menu and closes an open one.
            IconButton(
                onClick = {
                    PelreRioApp.showDebugMenu.value = !showMenu
                }
            ) {
                Text(
                    text = "调试",
                    fontSize = 10.sp,
                    color = Color.White
                )
            }
        }

        // 调试菜单
        if (showMenu) {
            // Dismissing the dialog with back or an outside tap clears the shared flag, which
            // removes the dialog on the next recomposition.
            Dialog(
                onDismissRequest = { PelreRioApp.showDebugMenu.value = false }
            ) {
                Surface(
                    modifier = Modifier.padding(16.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = Color.White
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp)
                    ) {
                        Button(
                            onClick = {
                                scope.launch {
                                    // emit suspends, so it runs in the remembered scope. The menu
                                    // flag is cleared right away rather than after the command is
                                    // delivered.
                                    PelreRioApp.webViewCommandFlow.emit(
                                        PelreRioApp.WebViewCommand(
                                            functionName = "loadUrl",
                                            params = "file:///android_asset/interface_test.html"
                                        )
                                    )
                                }
                                PelreRioApp.showDebugMenu.value = false
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(4.dp)
                        ) {
                            Text("加载测试页面")
                        }
                        
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context
                        // from LocalContext is not an Activity.
                        Button(
                            onClick = {
                                // 跳转到NativeActivity
                                val intent = Intent(context, NativeActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                context.startActivity(intent)
                                PelreRioApp.showDebugMenu.value = false
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(4.dp)
                        ) {
                            Text("SDK测试Demo")
                        }
                        
                        // This uses the same launch pattern as the SDK demo button, but the target
                        // is TestActivity.
                        Button(
                            onClick = {
                                val intent = android.content.Intent(context, TestActivity::class.java)
                                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                                context.startActivity(intent)
                                PelreRioApp.showDebugMenu.value = false
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(4.dp)
                        ) {
                            Text("接口 Demo")
                        }

                        // This is the same command as the first button, but with a different asset
                        // path. The two buttons share a label, so they can only be told apart by
                        // their position in the column.
                        Button(
                            onClick = {
                                scope.launch {
                                    PelreRioApp.webViewCommandFlow.emit(
                                        PelreRioApp.WebViewCommand(
                                            functionName = "loadUrl",
                                            params = "file:///android_asset/test.html"
                                        )
                                    )
                                }
                                PelreRioApp.showDebugMenu.value = false
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(4.dp)
                        ) {
                            Text("加载测试页面")
                        }

                    }
                }
            }
        }
    }
}
