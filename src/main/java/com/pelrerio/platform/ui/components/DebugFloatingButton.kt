/*
 * A debug overlay that draws a draggable round button and, when tapped, a dialog of shortcuts for
 * loading local test pages or opening native screens. Button visibility, position and menu state
 * are read from and written back to shared flows on PelreRioApp, so each gesture or click changes
 * a flow value and the recomposition that follows moves the button or opens or closes the dialog.
 * Page loads go out as WebViewCommand values emitted on PelreRioApp.webViewCommandFlow. Activities
 * are started directly with explicit intents. Every menu action closes the dialog by clearing the
 * same menu flag.
 */
package com.pelrerio.platform.ui.components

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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.pelrerio.platform.PelreRioApp
import com.pelrerio.platform.activity.NativeActivity
import com.pelrerio.platform.activity.TestActivity
import com.pelrerio.platform.manager.MemberManager
import com.pelrerio.platform.web.PelreRioWebView
import kotlinx.coroutines.launch
import org.json.JSONObject
import timber.log.Timber
import kotlin.math.roundToInt

/**
 * 디버그용 플로팅 버튼
 * 표시 설정이 켜져 있을 때만 보이는 버튼
 * 드래그로 위치를 옮길 수 있고, 누르면 디버그 메뉴를 연다
 */
@Composable
fun DebugFloatingButton(
    webViewProvider: () -> PelreRioWebView? = { null }
) {
    // All three values live in PelreRioApp, so the button position, visibility and menu state
    // outlive this composable and are shared with anything else that reads them.
    val showFloatingButton = PelreRioApp.showDebugFloatingButton.collectAsState()
    // The offset is read inside the offset { } lambda below rather than here, so a drag only moves
    // the button during layout instead of recomposing the whole overlay on every pointer move.
    val buttonOffset = PelreRioApp.floatingButtonOffset.collectAsState()
    // Holds whether the dialog is open; it also supplies the current value when the button click
    // flips the flag.
    val showMenu = PelreRioApp.showDebugMenu.collectAsState()
    
    // Used to start activities from click handlers; the intents add FLAG_ACTIVITY_NEW_TASK so the
    // launch still works when this context is not an Activity.
    val context = LocalContext.current
    // Remembered with the composition and needed because emit is a suspend call; any emit still
    // pending is cancelled if this overlay leaves the composition.
    val coroutineScope = rememberCoroutineScope()

    // Nothing is drawn while the flag is false, and that includes the dialog, even if
    // showDebugMenu is still true.
    if (!showFloatingButton.value) {

        // The flows have already been collected above, so when showDebugFloatingButton turns true
        // the composable recomposes and draws the button again.
        return
    }

    // 전체 크기를 차지하는 Box (배경은 지정하지 않음)
    Box(
        modifier = Modifier
            .fillMaxSize()
    ) {
        // 드래그 가능한 플로팅 버튼
        Box(
            modifier = Modifier
                .offset { 
                    // The stored offset is in float pixels and is rounded to whole pixels, for
                    // example (12.6, 40.2) becomes (13, 40). Each drag adds its delta to the
                    // current value, so an offset of (100, 200) dragged by (5, -3) becomes (105,
                    // 197).
                    IntOffset(
                        buttonOffset.value.x.roundToInt(),
                        buttonOffset.value.y.roundToInt()
                    )
                }
                .size(50.dp)
                .shadow(elevation = 5.dp, shape = CircleShape)
                .background(
                    color = Color.Blue,
                    shape = CircleShape
                )
                .pointerInput(Unit) {
                    // pointerInput is keyed on Unit, so this gesture handler is set up once and
                    // kept across recompositions; it stays current only because it reads state
                    // holders and the shared PelreRioApp flows rather than captured plain values.
                    detectDragGestures(
                        onDragStart = {
                            // 드래그 시작 시 메뉴가 열려있었다면 닫음
                            PelreRioApp.showDebugMenu.compareAndSet(true, false)
                        },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            // 드래그할 때만 위치 변경 - 메뉴 상태는 그대로 유지
                            PelreRioApp.floatingButtonOffset.value = Offset(
                                buttonOffset.value.x + dragAmount.x,
                                buttonOffset.value.y + dragAmount.y
                            )
                        }
                    )
                }
                .padding(8.dp)
        ) {
            // The click reads the menu flag at click time and writes its inverse, so false opens
            // the dialog and true closes it. A drag closes the menu only through compareAndSet,
            // which writes nothing when the menu is already closed.
            IconButton(
                onClick = {
                    // 메뉴 표시 상태 토글
                    PelreRioApp.showDebugMenu.value = !showMenu.value
                },
                content = { Text("D") }
            )
        }
        
        // 메뉴가 열려있을 때만 표시
        if (showMenu.value) {
            // 디버그 메뉴
            Dialog(
                onDismissRequest = {
                    PelreRioApp.showDebugMenu.value = false
                }
            ) {
                // The dialog stays on screen only while showDebugMenu is true; a back press or
                // outside tap goes through onDismissRequest and clears the flag.
                Surface(
                    modifier = Modifier.padding(16.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = Color.White
                ) {
                    // The buttons appear in code order. Each one starts its action first and then
                    // sets the menu flag to false, so the dialog closes right after the action is
                    // started.
                    Column(
                        modifier = Modifier.padding(16.dp)
                    ) {
                        // 1. 회원 정보 테스트
                        Button(
                            onClick = {
                                coroutineScope.launch {
                                    // The flag is cleared right after launch returns, without
                                    // waiting for this emit to finish, so the dialog can close
                                    // before the command has been delivered.
                                    PelreRioApp.webViewCommandFlow.emit(
                                        PelreRioApp.WebViewCommand("loadUrl", "file:///android_asset/interface_test.html")
                                    )
                                }
                                PelreRioApp.showDebugMenu.value = false
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(4.dp),
                            content = { Text("회원 정보 테스트") }
                        )
                        
                        // 2. 네이티브 액티비티
                        Button(
                            onClick = {
                                val intent = Intent(context, NativeActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                context.startActivity(intent)
                                PelreRioApp.showDebugMenu.value = false
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(4.dp),
                            content = { Text("네이티브 액티비티") }
                        )
                        
                        // 3. TestActivity
                        Button(
                            onClick = {
                                val intent = Intent(context, TestActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                context.startActivity(intent)
                                PelreRioApp.showDebugMenu.value = false
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(4.dp),
                            content = { Text("TestActivity") }
                        )
                        
                        // 4. 기본 테스트 페이지
                        Button(
                            onClick = {
                                coroutineScope.launch {
                                    PelreRioApp.webViewCommandFlow.emit(
                                        PelreRioApp.WebViewCommand("loadUrl", "file:///android_asset/test.html")
                                    )
                                }
                                PelreRioApp.showDebugMenu.value = false
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(4.dp),
                            content = { Text("기본 테스트 페이지") }
                        )
                        
                        // 구분선
                        Text(
                            "── 그룹 운동 테스트 ──",
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp, bottom = 4.dp),
                            textAlign = TextAlign.Center,
                            fontSize = 12.sp
                        )
                        
                        // 5. 그룹 운동 테스트
                        Button(
                            onClick = {
                                // 현재 로그인된 사용자 정보 가져오기
                                val currentMember = MemberManager.memberNo ?: ""
                                
                                // 디버그용 테스트 데이터
                                val debugParams = JSONObject().apply {
                                    // A fixed channel id, sent as written.
                                    put("channelId", "179ce833-695f-4fc2-872d-a2d142f70d8d") // 이 채널에 참석
                                    // When memberNo is null this falls back to an empty string, so
                                    // the leaderMemberNo key is always present and never holds a
                                    // null.
                                    put("leaderMemberNo", currentMember)  // 현재 로그인한 사용자
                                    // The exercise type is a fixed string.
                                    put("exerciseType", "exercise")
                                    // Gender is a fixed one-letter value.
                                    put("gender", "M")
                                    // Weight and height are stored as JSON numbers, not strings.
                                    put("weight", 70.0)
                                    put("height", 175.0)
                                }.toString()
                                
                                Timber.d("DebugButton params: $debugParams")
                                
                                val intent = Intent(context, NativeActivity::class.java).apply {
                                    // Required when starting an activity from a context that is
                                    // not an Activity.
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    // Passes the route as a plain string extra under the key
                                    // "route" for NativeActivity to read.
                                    putExtra("route", "groupExercise-running")
                                    // The parameters go in as the serialized JSON string rather
                                    // than a JSONObject, so they fit a String extra. The same
                                    // string is logged just above.
                                    putExtra("params", debugParams)
                                }
                                context.startActivity(intent)
                                PelreRioApp.showDebugMenu.value = false
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(4.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF4CAF50) // 초록색
                            ),
                            content = { Text("그룹 운동 (안드로이드팀)") }
                        )
                    }
                }
            }
        }
    }
}
