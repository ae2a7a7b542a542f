/*
 * Asks for another code for the same email, then tells the user.
 */
package com.mivania.patinete

internal suspend fun reenviarCodigo(
  vm: AppViewModel,
  email: String,
  aviso: (String) -> Unit
) {
  vm.servidor.pedirCodigoSenha(email)
  aviso("Mandamos outro código.")
}
