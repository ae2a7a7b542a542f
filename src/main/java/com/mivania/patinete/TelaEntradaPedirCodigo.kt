/*
 * Requests a code for the entered email, then switches to code entry.
 */
package com.mivania.patinete

import androidx.compose.runtime.MutableState

internal suspend fun telaEntradaPedirCodigo(
  vm: AppViewModel,
  email: MutableState<String>,
  modo: MutableState<Modo>,
  aviso: MutableState<String>
) {
  vm.servidor.pedirCodigoSenha(email.value)
  // Skipped if the request throws, so mode and notice stay unchanged.
  modo.value = Modo.CODIGO
  aviso.value = "Código enviado para ${email.value}. Olhe também o spam."
}
