/*
 * Keeps one MQTT connection to the configured broker and routes incoming messages to per-topic
 * handlers. connect() builds a fresh Paho async client and attaches its callbacks. Once the first
 * connect succeeds, it registers a default-network callback, so that a later network switch forces
 * a reconnect. Every path writes the shared connectionState flow, and subscribe() and publish()
 * refuse to act unless that flow reads CONNECTED. The subscriptions map outlives reconnects and is
 * replayed after each automatic reconnect, until disconnect() clears it.
 */
package com.pelrerio.platform.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.pelrerio.platform.utils.SentryUtils
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import timber.log.Timber

/**
 * A process-wide singleton, so every caller shares one client, one handler map and one network
 * callback.
 */
object MqttClient {

    /**
     * DISCONNECTED marks an explicit or not-yet-started session, and forceReconnect checks for it
     * to tell whether it may reconnect; RECONNECTING and ERROR both block subscribe and publish.
     */
    enum class ConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING, ERROR
    }

    private const val TAG = "MqttClient"
    /**
     * QoS 1 is used for both subscribe and publish, so publish completes only after the broker
     * acknowledges it.
     */
    private const val QOS = 1

    /**
     * Null before the first connect and after disconnect(); every public operation reads it once
     * into a local value before use.
     */
    private var client: MqttAsyncClient? = null
    /**
     * The key is the exact topic string passed to subscribe(). Messages are dispatched by looking
     * up the arriving topic, and resubscribeAll() replays these keys.
     */
    private val subscriptions = ConcurrentHashMap<String, (String) -> Unit>()

    // 첫 onAvailable 호출(등록 직후)은 재연결 대상에서 제외
    private var isInitialNetworkCallback = true

    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Written from Paho and ConnectivityManager callback threads as well as from the caller's
     * thread.
     */
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    // 브로커 주소 (모든 빌드 공통)
    private val MQTT_BROKER: String get() = ServerConfig.mqttBrokerUrl

    fun connect(context: Context, memberNo: String, onConnected: (() -> Unit)? = null, onError: ((Throwable) -> Unit)? = null) {
        // Both checks must hold, because the flow can read CONNECTED for a moment after the socket
        // has already dropped.
        if (_connectionState.value == ConnectionState.CONNECTED && client?.isConnected == true) {
            Timber.tag("[Exercise]").d("[MqttClient] 이미 연결됨")
            onConnected?.invoke()
            return
        }

        // Any previous client is torn down with zero quiesce and timeout, and its failures are
        // swallowed. The subscriptions map is left intact, so old handlers still sit in the map
        // but are not subscribed on the new session.
        _connectionState.value = ConnectionState.DISCONNECTED
        client?.let { old ->
            runCatching { old.disconnectForcibly(0, 0) }
            runCatching { old.close() }
        }
        client = null
        _connectionState.value = ConnectionState.CONNECTING
        Timber.tag("[Exercise]").d("[MqttClient] MQTT 연결 시도: $MQTT_BROKER (clientId=$memberNo)")

        try {
            // memberNo becomes the MQTT client id, so a second connection with the same id makes
            // the broker drop the older one. MemoryPersistence keeps in-flight QoS 1 state only
            // for the life of the process.
            val newClient = MqttAsyncClient(MQTT_BROKER, memberNo, MemoryPersistence())
            client = newClient

            // 콜백은 connect() 전에 설정
            newClient.setCallback(object : MqttCallbackExtended {

                // 자동 재연결(reconnect=true)인 경우에만 처리
                override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                    // An initial connect also calls this with reconnect=false. That case is left
                    // to the connect listener's onSuccess, which sets CONNECTED and registers the
                    // network watcher.
                    if (reconnect) {
                        Timber.tag("[Exercise]").d("[MqttClient] 자동 재연결 완료: $serverURI")
                        _connectionState.value = ConnectionState.CONNECTED
                        // 재연결 후 기존 구독 복원
                        resubscribeAll()
                    }
                }

                override fun connectionLost(cause: Throwable?) {
                    Timber.tag("[Exercise]").d("[MqttClient] 연결 끊김: ${cause?.message}")
                    _connectionState.value = ConnectionState.RECONNECTING
                    // automaticReconnect=true 이므로 Paho가 자동 재연결 시도
                    // connectComplete(reconnect=true) 에서 상태 복원
                }

                override fun messageArrived(topic: String?, message: MqttMessage?) {
                    // Null topic or message is dropped silently. Once the null check passes, the
                    // payload is decoded as UTF-8.
                    if (topic == null || message == null) return
                    val payload = String(message.payload, Charsets.UTF_8)
                    Timber.tag("[Exercise]").d("[MqttClient] 메시지 수신: topic=$topic, size=${payload.length}")
                    // A handler is found only when the arriving topic equals the registered string
                    // exactly; topics with no handler are logged and ignored.
                    subscriptions[topic]?.invoke(payload)
                }

                override fun deliveryComplete(token: IMqttDeliveryToken?) {}
            })

            val options = MqttConnectOptions().apply {
                isAutomaticReconnect = true   // Paho 자동 재연결
                // With a clean session the broker forgets subscriptions on every reconnect, which
                // is why resubscribeAll() must replay the map.
                isCleanSession = true
                connectionTimeout = 10        // 초기 연결 타임아웃
                keepAliveInterval = 30        // 30초 keep-alive
                userName = "admin"
                password = "<MQTT_PASSWORD>".toCharArray()
                mqttVersion = 4               // MQTT 3.1.1
            }

            // The listener methods run on a Paho thread, so onConnected and onError are also
            // invoked off the caller's thread.
            newClient.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Timber.tag("[Exercise]").d("[MqttClient] 연결 성공: $MQTT_BROKER")
                    _connectionState.value = ConnectionState.CONNECTED
                    // The network watcher starts only after a successful first connect; a failed
                    // connect leaves no callback registered.
                    registerNetworkCallback(context)
                    onConnected?.invoke()
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Timber.tag("[Exercise]").d("[MqttClient] 연결 실패: ${exception?.message}")
                    if (exception != null) SentryUtils.captureException(exception, "MQTT 연결 실패")
                    _connectionState.value = ConnectionState.ERROR
                    // onError always receives a non-null Throwable, because a generic one is
                    // substituted when Paho supplies none.
                    onError?.invoke(exception ?: RuntimeException("MQTT 연결 실패"))
                }
            })
        } catch (e: Exception) {
            Timber.tag("[Exercise]").d("[MqttClient] 클라이언트 생성 실패: ${e.message}")
            SentryUtils.captureException(e, "MQTT 클라이언트 생성 실패")
            _connectionState.value = ConnectionState.ERROR
            onError?.invoke(e)
        }
    }

    fun disconnect() {
        // Does nothing when no client exists, so repeated calls are harmless.
        client?.let {
            Timber.tag("[Exercise]").d("[MqttClient] 연결 해제 요청")
            // 상태를 먼저 DISCONNECTED로 설정
            _connectionState.value = ConnectionState.DISCONNECTED
            // Clearing the field and setting DISCONNECTED before the async disconnect makes
            // forceReconnect and resubscribeAll return early if a network event arrives meanwhile.
            client = null
            // 네트워크 콜백 해제
            unregisterNetworkCallback()
            subscriptions.clear()
            try {
                // Runs on the captured old reference; its result is only logged, and the client is
                // not closed here.
                it.disconnect(null, object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        Timber.tag("[Exercise]").d("[MqttClient] 연결 해제 완료")
                    }
                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        Timber.tag("[Exercise]").d("[MqttClient] 연결 해제 실패: ${exception?.message}")
                    }
                })
            } catch (e: Exception) {
                Timber.tag("[Exercise]").d("[MqttClient] 연결 해제 중 예외: ${e.message}")
            }
        }
    }

    fun subscribe(topic: String, onMessage: (String) -> Unit) {
        val c = client
        // A call made while RECONNECTING or ERROR is dropped with only a log line; it is not
        // queued for later.
        if (c == null || _connectionState.value != ConnectionState.CONNECTED) {
            Timber.tag("[Exercise]").d("[MqttClient] 구독 실패: 연결되지 않음 (topic=$topic)")
            return
        }
        // The handler is stored before the broker acknowledges the subscription, so early messages
        // are dispatched. A second subscribe to the same topic replaces the earlier handler.
        subscriptions[topic] = onMessage
        try {
            c.subscribe(topic, QOS, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Timber.tag("[Exercise]").d("[MqttClient] 구독 성공: topic=$topic")
                }
                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Timber.tag("[Exercise]").d("[MqttClient] 구독 실패: topic=$topic, error=${exception?.message}")
                    // 구독 실패 시 맵에서 제거
                    subscriptions.remove(topic)
                }
            })
        } catch (e: Exception) {
            Timber.tag("[Exercise]").d("[MqttClient] 구독 중 예외: topic=$topic, error=${e.message}")
            subscriptions.remove(topic)
        }
    }

    fun unsubscribe(topic: String) {
        client?.let {
            // The handler is removed before the broker confirms, so messages still in flight for
            // this topic are ignored from this point.
            subscriptions.remove(topic)
            try {
                it.unsubscribe(topic, null, object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        Timber.tag("[Exercise]").d("[MqttClient] 구독 해제 완료: topic=$topic")
                    }
                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        Timber.tag("[Exercise]").d("[MqttClient] 구독 해제 실패: topic=$topic, error=${exception?.message}")
                    }
                })
            } catch (e: Exception) {
                Timber.tag("[Exercise]").d("[MqttClient] 구독 해제 중 예외: topic=$topic, error=${e.message}")
            }
        }
    }

    fun publish(topic: String, payload: JSONObject, retain: Boolean = false, onComplete: ((Boolean) -> Unit)? = null) {
        // Serialises the object with toString() and delegates to the string overload, so all rules
        // below apply.
        publish(topic, payload.toString(), retain, onComplete)
    }

    fun publish(topic: String, payload: String, retain: Boolean = false, onComplete: ((Boolean) -> Unit)? = null) {
        val c = client
        if (c == null || _connectionState.value != ConnectionState.CONNECTED) {
            Timber.tag("[Exercise]").d("[MqttClient] 발행 실패: 연결되지 않음 (topic=$topic)")
            // onComplete gets false synchronously here, but true or false later on a Paho thread
            // in the async path.
            onComplete?.invoke(false)
            return
        }
        try {
            val message = MqttMessage(payload.toByteArray(Charsets.UTF_8)).apply {
                qos = QOS
                isRetained = retain
            }
            c.publish(topic, message, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Timber.tag("[Exercise]").d("[MqttClient] 발행 성공: topic=$topic, size=${payload.length}")
                    onComplete?.invoke(true)
                }
                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Timber.tag("[Exercise]").d("[MqttClient] 발행 실패: topic=$topic, error=${exception?.message}")
                    onComplete?.invoke(false)
                }
            })
        } catch (e: Exception) {
            Timber.tag("[Exercise]").d("[MqttClient] 발행 중 예외: topic=$topic, error=${e.message}")
            onComplete?.invoke(false)
        }
    }

    /** 네트워크 상태 변경을 감지하는 콜백을 등록한다 */
    private fun registerNetworkCallback(context: Context) {
        // Unregistering first keeps at most one callback registered across repeated successful
        // connects.
        unregisterNetworkCallback()
        isInitialNetworkCallback = true
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager = cm
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // registerDefaultNetworkCallback reports the current default network right away,
                // and that first call is skipped. For example, after connecting on Wi-Fi the
                // immediate onAvailable(Wi-Fi) is ignored; a later switch to cellular calls
                // onAvailable(cellular), which forces a reconnect.
                if (isInitialNetworkCallback) { isInitialNetworkCallback = false; return }
                Timber.tag("[Exercise]").d("[MqttClient] 네트워크 변경 감지 — 강제 재연결 시도")
                forceReconnect()
            }

            override fun onLost(network: Network) {
                Timber.tag("[Exercise]").d("[MqttClient] 네트워크 연결 끊김")
                // Moving to RECONNECTING makes subscribe and publish refuse until
                // connectComplete(reconnect=true) sets CONNECTED again.
                _connectionState.value = ConnectionState.RECONNECTING
                // 재시도는 Paho automaticReconnect에 맡기고 여기서는 forceReconnect 하지 않음
            }
        }
        networkCallback = callback
        // registerDefaultNetworkCallback: 기본 네트워크 변경만 감지
        cm.registerDefaultNetworkCallback(callback)
        Timber.tag("[Exercise]").d("[MqttClient] 네트워크 변경 감지 콜백 등록")
    }

    /** 네트워크 상태 변경 감지 콜백을 해제한다 */
    private fun unregisterNetworkCallback() {
        networkCallback?.let { cb ->
            try {
                // Failures while unregistering are logged only, and both fields are cleared either
                // way.
                connectivityManager?.unregisterNetworkCallback(cb)
            } catch (e: Exception) {
                Timber.tag("[Exercise]").d("[MqttClient] 네트워크 콜백 해제 중 예외: ${e.message}")
            }
        }
        networkCallback = null
        connectivityManager = null
    }

    /** 명시적으로 해제된 상태가 아니면 기존 연결을 강제 해제하고 재연결한다 */
    private fun forceReconnect() {
        // Returns when no client exists or when the state is DISCONNECTED, so a network change
        // after disconnect() does not revive the session.
        val c = client ?: return
        if (_connectionState.value == ConnectionState.DISCONNECTED) return
        _connectionState.value = ConnectionState.RECONNECTING
        try {
            // 기존 연결 강제 해제 후 재연결
            c.disconnectForcibly(0, 0)
            Timber.tag("[Exercise]").d("[MqttClient] 기존 연결 강제 해제 완료")
        } catch (e: Exception) {
            // 이미 끊어진 경우 예외 무시
            Timber.tag("[Exercise]").d("[MqttClient] 강제 해제 중 예외 (무시): ${e.message}")
        }
        try {
            // If reconnect() throws, the state stays at ERROR and nothing here retries.
            c.reconnect()
            Timber.tag("[Exercise]").d("[MqttClient] 재연결 요청 완료")
            // 구독 복원은 connectComplete(reconnect=true) 에서 처리
        } catch (e: Exception) {
            Timber.tag("[Exercise]").d("[MqttClient] 재연결 요청 실패: ${e.message}")
            _connectionState.value = ConnectionState.ERROR
        }
    }

    /** 재연결 후 기존 구독을 모두 복원 */
    private fun resubscribeAll() {
        val c = client ?: return
        // Topics are copied into a list first, so a subscribe or unsubscribe during the loop does
        // not change what gets replayed.
        val topics = subscriptions.keys.toList()
        if (topics.isEmpty()) return

        Timber.tag("[Exercise]").d("[MqttClient] 재구독 시작: ${topics.size}개 토픽")
        for (topic in topics) {
            try {
                c.subscribe(topic, QOS, null, object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        Timber.tag("[Exercise]").d("[MqttClient] 재구독 성공: topic=$topic")
                    }
                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        // A failed resubscribe is only logged; its handler stays in the map, so
                        // the topic is replayed again on the next automatic reconnect.
                        Timber.tag("[Exercise]").d("[MqttClient] 재구독 실패: topic=$topic")
                    }
                })
            } catch (e: Exception) {
                Timber.tag("[Exercise]").d("[MqttClient] 재구독 중 예외: topic=$topic, error=${e.message}")
            }
        }
    }

    /**
     * Reads only the flow value, not client.isConnected, so it can report true for a moment after
     * the socket drops and before connectionLost runs.
     */
    fun isConnected(): Boolean = _connectionState.value == ConnectionState.CONNECTED
}
