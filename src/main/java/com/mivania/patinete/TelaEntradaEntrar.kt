/*
 * Logs in with the email and password currently held in screen state.
 */
package com.mivania.patinete

internal suspend fun entrar(
  vm: AppViewModel,
  email: String,
  senha: String
) {
  vm.entrar(email, senha)
}
