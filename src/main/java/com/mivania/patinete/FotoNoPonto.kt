/*
 * Hands the photo to registrarNoPonto inside a new coroutine on the caller's scope.
 */
package com.mivania.patinete

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Ao receber a foto no ponto, registra o evento em segundo plano. */
internal fun fotoNoPonto(
    scope: CoroutineScope,
    ponto: Ponto?,
    vm: AppViewModel,
    tipo: TipoEvento,
    registrado: (String) -> Unit,
    fechar: () -> Unit,
    qtd: MutableIntState,
    bmp: Bitmap,
    onde: Posicao?,
) {
    // This launch is not awaited, so the outcome reaches the caller only through registrado or
    // fechar, after this function has returned.
    scope.launch {
        registrarNoPonto(ponto, onde, vm, tipo, bmp, registrado, fechar, qtd)
    }
}
