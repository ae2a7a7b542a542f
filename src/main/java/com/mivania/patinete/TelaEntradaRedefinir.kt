/*
 * Resets the password with the received code and logs in with the new password only if the reset
 * returns normally.
 */
package com.mivania.patinete

internal suspend fun salvarSenha(
  vm: AppViewModel,
  email: String,
  codigo: String,
  senha: String
) {
  vm.servidor.redefinirSenha(email, codigo, senha)
  vm.entrar(email, senha)
}
