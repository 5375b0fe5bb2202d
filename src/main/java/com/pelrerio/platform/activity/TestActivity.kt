/*
 * Builds a Compose test console that can fetch today's step count, replace the access token with
 * an invalid value, and send three member requests at once. Each result is added to a log shown on
 * screen. TestScreen keeps that log as remembered state guarded by a lock, because button handlers
 * add lines from IO threads. The concurrent request helper receives the log function as a
 * parameter, waits for all three requests, then reports whether an access token is held.
 */
package com.pelrerio.platform.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelrerio.platform.manager.HealthConnectManager
import com.pelrerio.platform.manager.JwtTokenManager
import com.pelrerio.platform.repository.MemberRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Its only job is to set TestScreen as the content in onCreate.
 */
class TestActivity : ComponentActivity() {

     override fun onCreate(savedInstanceState: Bundle?) {
         super.onCreate(savedInstanceState)
         setContent {
             TestScreen()
         }
     }

    @Composable
    fun TestScreen() {
        // The scope is tied to the composition, so coroutines launched from the buttons are
        // cancelled when TestScreen leaves it.
        val coroutineScope = rememberCoroutineScope()
        // Each append assigns a new list instead of changing the old one, so Compose sees a
        // different value and redraws the log.
        var logMessages by remember { mutableStateOf(listOf<String>()) }
        // remember keeps the same lock object across recompositions; a new Any on each pass would
        // give every caller its own lock and the synchronized block would guard nothing.
        val logLock = remember { Any() }

        // Appends a timestamped line to the on-screen log and mirrors it to Timber
        fun addLog(message: String) {
            // The prefix keeps only the last five digits of epoch milliseconds (0–99999), so it
            // wraps about every 100 seconds and only orders lines that are close together in time.
            // Lines also come from IO threads (the step count, the concurrent requests), so the
            // read and the append happen under one lock; otherwise simultaneous lines are lost.
            synchronized(logLock) { logMessages = logMessages + "[${System.currentTimeMillis() % 100000}] $message" }
            Timber.d("### TEST $message")
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("Test Console", style = MaterialTheme.typography.headlineMedium)
            Spacer(modifier = Modifier.height(12.dp))

            // StepCounter 테스트 버튼
            Text("StepCounter 테스트", style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(8.dp))
            Button(
                onClick = {
                    coroutineScope.launch(Dispatchers.IO) {
                        // This runs on IO; a null result is logged as the fallback text instead of
                        // a number.
                        val steps = HealthConnectManager.getTodaySteps(this@TestActivity)
                        addLog("오늘 걸음수 (Health Connect): ${steps ?: "조회 실패"}")
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("오늘 걸음수 가져오기")
            }

            Spacer(modifier = Modifier.height(12.dp))

            // AuthInterceptor 테스트 버튼들
            Text("AuthInterceptor 테스트", style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(8.dp))
            Button(
                onClick = {
                    JwtTokenManager.setAccessTokenForTest("INVALID_TOKEN_FOR_TEST")
                    addLog("액세스 토큰을 'INVALID_TOKEN_FOR_TEST'로 설정했습니다.")
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("잘못된 토큰으로 만들기")
            }
            Spacer(modifier = Modifier.height(4.dp))

            Button(
                onClick = {
                    addLog("3회 API 요청 시작 (동시 실행)...")
                    coroutineScope.launch {
                        runConcurrentApiRequests(::addLog) // 람다를 전달하여 로그 UI 업데이트
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("3회 API 재시도 테스트")
            }

            Spacer(modifier = Modifier.height(12.dp))
            Text("Logs:", style = MaterialTheme.typography.titleMedium)
            // weight(1f) gives the list the column's remaining height, so the headings and buttons
            // above it stay in view.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // The list is reversed so the newest line comes first, and a reversed copy is made
                // on every recomposition.
                items(logMessages.reversed()) { log ->
                    LogItem(log)
                }
            }
        }

    }

}

/** 로그 한 줄 */
@Composable
private fun LogItem(message: String) {
    Text(
        text = message,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
    )
}

/**
 * 회원 조회 API를 동시에 3회 요청한다. 토큰이 만료되었으면 세 요청 모두 401을 받고,
 * AuthInterceptor가 재발급을 한 번만 하는지 로그로 확인한다.
 */
private suspend fun runConcurrentApiRequests(log: (String) -> Unit) = coroutineScope {
    (1..3).map { index ->
        async(Dispatchers.IO) {
            // runCatching turns a thrown exception into the onFailure branch, so one failed
            // request does not cancel the other two inside coroutineScope; lines are logged in the
            // order requests finish, not by index.
            runCatching { MemberRepository.getMember() }
                .onSuccess { log("요청 $index: code=${it.code}, memberNo=${it.result?.memberNo}") }
                .onFailure { log("요청 $index 실패: ${it.message}") }
        }
    }.awaitAll()
    // This runs only after awaitAll returns, once all three requests have finished; a null token
    // and an empty token are both reported as absent.
    log("3회 요청 완료 (현재 토큰 ${if (JwtTokenManager.accessToken.isNullOrEmpty()) "없음" else "있음"})")
}
