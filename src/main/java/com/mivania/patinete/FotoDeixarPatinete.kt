/*
 * Starts a coroutine that passes the photo, the coleta event and its id to
 * registrarPatineteEntregue.
 */
package com.mivania.patinete

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Ao receber a foto da entrega do patinete, registra o evento em segundo plano. */
internal fun fotoDeixarPatinete(
    scope: CoroutineScope,
    vm: AppViewModel,
    coleta: Evento?,
    coletaId: String,
    registrado: (String) -> Unit,
    fechar: () -> Unit,
    bmp: Bitmap,
    onde: Posicao?,
) {
    // This launch is not awaited; the result arrives only through registrado or fechar.
    scope.launch {
        registrarPatineteEntregue(vm, bmp, onde, coleta, coletaId, registrado, fechar)
    }
}
