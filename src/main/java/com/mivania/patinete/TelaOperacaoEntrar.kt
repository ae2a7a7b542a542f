/*
 * Joins an operation with the entered code, name and role, and shows any failure message.
 */
package com.mivania.patinete

import androidx.compose.runtime.MutableState

internal suspend fun entrarNaOperacao(
  vm: AppViewModel,
  codigo: MutableState<String>,
  nome: MutableState<String>,
  funcao: MutableState<Funcao>,
  erro: MutableState<String?>,
  ocupado: MutableState<Boolean>
) {
  runCatching {
    vm.entrarNaOperacao(codigo.value, nome.value, funcao.value)
  }.onFailure { erro.value = it.message }
  // Runs after both success and failure, since runCatching stops the exception.
  ocupado.value = false
}
