/*
 * Starts a shift with a fresh or cached position, then clears the waiting flag.
 */
package com.mivania.patinete

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Busca uma posição precisa (espera até 10 s); se não vier, usa a última
// posição conhecida. Inicia o turno e encerra a espera.
suspend fun iniciarTurnoSemPosicao(
    ctx: Context,
    vm: AppViewModel,
    posicao: State<Posicao?>,
    funcao: MutableState<Funcao>,
    esperando: MutableState<Boolean>
) {
    // Both sources may be null, so the shift can start without a position.
    val p = Localizador.precisa(ctx, esperaMs = 10000L) ?: posicao.value
    vm.iniciarTurno(funcao.value, p)
    esperando.value = false
}
