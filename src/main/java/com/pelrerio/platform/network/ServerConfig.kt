package com.pelrerio.platform.network

/**
 * The one place that names the servers the app talks to. Each default is the address the code
 * has always used; a run points them at another machine with Java system properties:
 * pelrerio.api (the API server: Retrofit, the token check, the upload-URL and anchor calls),
 * pelrerio.images and pelrerio.media (file URL prefixes), pelrerio.web (the web page) and
 * pelrerio.mqtt (the group-run broker).
 */
object ServerConfig {
    private fun setting(name: String, default: String): String = System.getProperty("pelrerio.$name") ?: default

    val apiBaseUrl: String get() = setting("api", "https://fa.dev.service.example")

    /** An API host the code names on its own (presign, anchor); pelrerio.api points it at the API server. */
    fun apiHost(default: String): String = setting("api", default)

    val imageBaseUrl: String get() = setting("images", "https://images.example/")

    val mediaBaseUrl: String get() = setting("media", "https://files.example/media/")

    fun webHost(default: String): String = setting("web", default)

    val mqttBrokerUrl: String get() = setting("mqtt", "tcp://203.0.113.10:31883")
}
