/*
 * Registers a new account with the name, email and password currently held in screen state.
 */
package com.mivania.patinete

import androidx.compose.runtime.MutableState

internal suspend fun telaEntradaCadastrar(
  model: AppViewModel,
  nome: MutableState<String>,
  email: MutableState<String>,
  senha: MutableState<String>
) {
  model.cadastrar(nome.value, email.value, senha.value)
}
