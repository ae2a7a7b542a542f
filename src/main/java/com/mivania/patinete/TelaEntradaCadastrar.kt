/*
 * Registers a new account with the name, email and password currently held in screen state.
 */
package com.mivania.patinete

internal suspend fun cadastrar(
  model: AppViewModel,
  nome: String,
  email: String,
  senha: String
) {
  model.cadastrar(nome, email, senha)
}
