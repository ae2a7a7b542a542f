/*
 * Resets the password with the received code and logs in with the new password only if the reset
 * returns normally.
 */
package com.mivania.patinete

import androidx.compose.runtime.MutableState

internal suspend fun telaEntradaRedefinir(
  vm: AppViewModel,
  email: MutableState<String>,
  codigo: MutableState<String>,
  senha: MutableState<String>
) {
  vm.servidor.redefinirSenha(email.value, codigo.value, senha.value)
  vm.entrar(email.value, senha.value)
}
