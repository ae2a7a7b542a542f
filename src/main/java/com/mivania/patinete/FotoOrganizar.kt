/*
 * Marks the screen as sending, then starts a coroutine that passes the photo to
 * registrarOrganizacao.
 */
package com.mivania.patinete

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Ao receber a foto da organização, registra o evento em segundo plano. */
internal fun fotoOrganizar(
    scope: CoroutineScope,
    enviando: MutableState<Boolean>,
    vm: AppViewModel,
    registrado: (String) -> Unit,
    fechar: () -> Unit,
    qtd: MutableIntState,
    bmp: Bitmap,
    onde: Posicao?,
) {
    // Set synchronously, before the coroutine starts, so the flag is already true when this
    // function returns.
    enviando.value = true
    scope.launch {
        registrarOrganizacao(vm, bmp, onde, registrado, fechar, qtd)
    }
}
