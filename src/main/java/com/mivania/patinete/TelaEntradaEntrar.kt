/*
 * Logs in with the email and password currently held in screen state.
 */
package com.mivania.patinete

import androidx.compose.runtime.MutableState

internal suspend fun telaEntradaEntrar(
  vm: AppViewModel,
  email: MutableState<String>,
  senha: MutableState<String>
) {
  vm.entrar(email.value, senha.value)
}
