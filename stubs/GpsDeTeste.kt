/*
 * Stand-in for Google Play services' fused location under Robolectric, which has no Play services:
 * a shadow of LocationServices whose client keeps the callbacks that ask for updates and hands
 * them, on their looper, each fix that a test gives with GpsDeTeste.dar. Named in the README.
 */
package com.mivania.patinete

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class GpsDeTeste {
    companion object {
        private val ouvintes = mutableMapOf<LocationCallback, Looper>()

        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(ctx: Context): FusedLocationProviderClient =
            Proxy.newProxyInstance(GpsDeTeste::class.java.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, m, a ->
                when {
                    m.name == "requestLocationUpdates" && a[1] is LocationCallback ->
                        synchronized(ouvintes) { ouvintes[a[1] as LocationCallback] = a[2] as Looper }
                    m.name == "removeLocationUpdates" -> synchronized(ouvintes) { ouvintes.remove(a[0]) }
                }
                if (m.returnType == com.google.android.gms.tasks.Task::class.java) Tasks.forResult(null) else null
            } as FusedLocationProviderClient

        /** Entrega uma leitura a quem estiver ouvindo o GPS. */
        fun dar(lat: Double, lon: Double, precisaoM: Float) {
            val l = Location("gps").apply { latitude = lat; longitude = lon; accuracy = precisaoM; time = System.currentTimeMillis() }
            synchronized(ouvintes) { ouvintes.toMap() }.forEach { (cb, looper) ->
                Handler(looper).post { cb.onLocationResult(LocationResult.create(listOf(l))) }
            }
        }

        fun ouvindo() = synchronized(ouvintes) { ouvintes.isNotEmpty() }
        fun esquecer() = synchronized(ouvintes) { ouvintes.clear() }
    }
}
