// Host stand-in (not app code): Google Play services can't run under Robolectric, so the fused
// location client is fed from the device's stand-in, Robolectric's shadow LocationManager
// (shadowOf(locationManager).simulateLocation(...) in a run or test). Registered for every
// Robolectric run in robolectric.properties.
package com.pelrerio.standin

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient {
            val locationManager = context.getSystemService(LocationManager::class.java)
            val listeners = ConcurrentHashMap<LocationCallback, LocationListener>()
            return Proxy.newProxyInstance(
                FusedLocationProviderClient::class.java.classLoader, arrayOf(FusedLocationProviderClient::class.java)
            ) { proxy, method, args ->
                when {
                    // Only the (request, callback, looper) overload is served, and only from the
                    // GPS provider with zero minimum distance; the real client's Executor and
                    // LocationListener overloads, like getCurrentLocation and other calls, fall to
                    // the else branch and throw here.
                    method.name == "requestLocationUpdates" && args[1] is LocationCallback -> {
                        val callback = args[1] as LocationCallback
                        val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
                        listeners[callback] = listener
                        locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, (args[0] as LocationRequest).intervalMillis, 0f, listener, args[2] as Looper
                        )
                        Tasks.forResult<Void>(null)
                    }
                    method.name == "removeLocationUpdates" && args[0] is LocationCallback -> {
                        listeners.remove(args[0])?.let(locationManager::removeUpdates)
                        Tasks.forResult<Void>(null)
                    }
                    // Gives the GPS provider's last fix rather than a fused one.
                    method.name == "getLastLocation" -> Tasks.forResult(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
                    method.name == "hashCode" -> System.identityHashCode(proxy)
                    method.name == "equals" -> proxy === args[0]
                    method.name == "toString" -> "FusedLocationProviderClient(stand-in)"
                    else -> throw UnsupportedOperationException("fused location stand-in: ${method.name}")
                }
            } as FusedLocationProviderClient
        }
    }
}
