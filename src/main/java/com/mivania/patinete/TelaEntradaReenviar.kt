/*
 * Asks for another code for the same email, then tells the user.
 */
package com.mivania.patinete

import androidx.compose.runtime.MutableState

internal suspend fun telaEntradaReenviar(
  vm: AppViewModel,
  email: MutableState<String>,
  aviso: MutableState<String>
) {
  vm.servidor.pedirCodigoSenha(email.value)
  aviso.value = "Mandamos outro código."
}
