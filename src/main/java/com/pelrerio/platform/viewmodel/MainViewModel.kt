/*
 * Holds screen state as one StateFlow for the web URL and a set of Compose mutable states (Boolean
 * request flags, nullable strings, an image count, dialog text and flags) that UI code can observe
 * and set. The location manager is the only lazily built member, and it is created at most once.
 */
package com.pelrerio.platform.viewmodel

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.pelrerio.platform.manager.LocationManager
import com.pelrerio.platform.network.ServerConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MainViewModel : ViewModel() {
    // ===== URL State =====
    private val _url = MutableStateFlow(ServerConfig.webHost("https://m.dev.corp.example"))
    val url: StateFlow<String> = _url

    // ===== Image Upload State =====
    val imageUploadCallback = mutableStateOf<String?>(null)
    val requestGalleryUpload = mutableStateOf(false)
    val requestCameraUpload = mutableStateOf(false)

    // ===== Multi-Image Upload State =====
    val multiImageUploadCallback = mutableStateOf<String?>(null)
    val requestMultiGalleryUpload = mutableStateOf(false)
    /**
     * Starts at 1, so a multi-image request allows a single image until a caller raises it.
     */
    val maxImageCount = mutableStateOf(1)

    // ===== Push Notification State =====
    val pushUrl = mutableStateOf<String?>(null)

    // ===== LifeCycle State =====
    val isHomeLoaded = mutableStateOf(false)

    // ===== Update Dialog State =====
    val updateMessage = mutableStateOf("")
    val showOptionalUpdate = mutableStateOf(false)
    val showMandatoryUpdate = mutableStateOf(false)

    // ===== Location Tracking (older bridge) =====
    var locationManager: LocationManager? = null
        private set

    /**
     * Only the first call creates the manager; later calls leave the existing instance untouched.
     * The application context is passed, so the manager never receives the caller's Activity.
     */
    fun initializeLocationManager(context: Context) {
        if (locationManager == null) locationManager = LocationManager(context.applicationContext)
    }
}
