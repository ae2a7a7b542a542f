/*
 * Saves the name and role through the model, closing on success or storing the error message on
 * failure, then clears the busy flag.
 */
package com.mivania.patinete

import androidx.compose.runtime.MutableState

/** Grava o nome e a função no cadastro. */
suspend fun salvarPerfil(
    model: AppViewModel,
    nome: MutableState<String>,
    funcao: MutableState<Funcao>,
    fechar: () -> Unit, erro: MutableState<String?>, ocupado: MutableState<Boolean>,
) {
    runCatching { model.atualizarPerfil(nome.value, funcao.value) }
        .onSuccess { fechar() }
        .onFailure { erro.value = it.message }
    // Reached after either outcome, since runCatching absorbs the update's failure.
    ocupado.value = false
}
