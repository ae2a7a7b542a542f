/*
 * Wraps the fused location provider in coroutine calls: aoVivo turns callback updates into a Flow,
 * precisa collects that flow under a timeout while keeping the most accurate fix, and endereco
 * turns a Posicao into a short Portuguese address off the main thread. Only aoVivo registers for
 * updates, and ending its collection runs awaitClose, which removes the callback and stops the
 * GPS. Two functions format a Posicao as coordinates or as accuracy text.
 */
package com.mivania.patinete

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.firstOrNull

/**
 * Localizador usando FusedLocationProvider (Google Play Services).
 *
 *  - `aoVivo()` emite posições repetidas do GPS (alta precisão).
 *  - `precisa()` aguarda até atingir [alvoM] ou esgotar [esperaMs].
 *  - `endereco()` faz reverse-geocoding via Geocoder.
 */
object Localizador {

    /** Meta de precisão padrão: 20 m. */
    const val BOA_M = 20f

    fun temPermissao(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * quando is the wall-clock time of this conversion, not the fix's own timestamp. Mock
     * detection uses isMock on API 31 and above, and the deprecated flag below that.
     */
    private fun Location.paraPosicao() = Posicao(
        lat = latitude,
        lon = longitude,
        precisaoM = accuracy,
        quando = System.currentTimeMillis(),
        simulada = if (Build.VERSION.SDK_INT >= 31) isMock else @Suppress("DEPRECATION") isFromMockProvider,
    )

    /** Fluxo "ao vivo" enquanto o ponto for coletado. Cancele coleção para parar o GPS. */
    @SuppressLint("MissingPermission") // a permissão é checada no início do fluxo
    fun aoVivo(ctx: Context): Flow<Posicao> = callbackFlow {
        // Without fine location permission the flow closes at once, so collectors get no values
        // and complete normally, and precisa then returns null.
        if (!temPermissao(ctx)) {
            close()
            return@callbackFlow
        }
        val client = LocationServices.getFusedLocationProviderClient(ctx)
        // Asks for high-accuracy fixes about every second, accepts them as often as every 500 ms,
        // and waits for an accurate first fix.
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L)
            .setMinUpdateIntervalMillis(500L)
            .setWaitForAccurateLocation(true)
            .build()
        val cb = object : LocationCallback() {
            override fun onLocationResult(r: LocationResult) {
                // trySend drops a value rather than suspending if the buffer is full. Results with
                // no last location are skipped.
                r.lastLocation?.let { trySend(it.paraPosicao()) }
            }
        }
        client.requestLocationUpdates(req, cb, Looper.getMainLooper())
        // Keeps the flow open until the collector cancels, then unregisters the callback.
        awaitClose { client.removeLocationUpdates(cb) }
    }

    /** Pega uma leitura precisa (≤ [alvoM]) ou retorna a melhor até [esperaMs]. */
    suspend fun precisa(ctx: Context, alvoM: Float = BOA_M, esperaMs: Long = 15_000L): Posicao? {
        var melhor: Posicao? = null
        // On timeout the flow is cancelled, which unregisters updates, and melhor still holds the
        // best reading so far, or null if none arrived.
        withTimeoutOrNull(esperaMs) {
            aoVivo(ctx).firstOrNull {
                // Keeps the smallest accuracy radius seen so far. For example, with alvoM 20,
                // readings of 45, 30 and 18 m leave melhor at 45, then 30, then 18, and the third
                // reading ends first.
                melhor = if (melhor == null || it.precisaoM < melhor!!.precisaoM) it else melhor
                it.precisaoM <= alvoM
            }
        }
        return melhor
    }

    /** Reverse-geocoding em background. Retorna string curta amigável (pt-BR). */
    suspend fun endereco(ctx: Context, p: Posicao): String = withContext(Dispatchers.IO) {
        runCatching {
            val gc = Geocoder(ctx, Locale("pt", "BR"))
            // Versão bloqueante; roda em background (Dispatchers.IO).
            @Suppress("DEPRECATION")
            val r = gc.getFromLocation(p.lat, p.lon, 1)?.firstOrNull()
            // Builds "street, number - neighbourhood - district or city" and leaves out missing
            // parts, so a result with only a locality gives just the city. No result or any
            // exception yields an empty string.
            if (r == null) "" else listOfNotNull(
                listOfNotNull(r.thoroughfare, r.subThoroughfare).joinToString(", ").ifBlank { null },
                r.subLocality,
                r.subAdminArea ?: r.locality,
            ).joinToString(" - ")
        }.getOrDefault("")
    }
}

/** Coordenadas formatadas como "lat, lon" com 6 casas decimais. */
fun coordenadas(p: Posicao): String =
    String.format(Locale.US, "%.6f, %.6f", p.lat, p.lon)

/**
 * Accuracy is truncated, so 12.9 m shows as "±12 m".
 */
fun precisaoTexto(p: Posicao): String = "±${p.precisaoM.toInt()} m"
