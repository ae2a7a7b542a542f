/*
 * Requests a code for the entered email, then hands the notice on so the screen switches to code
 * entry.
 */
package com.mivania.patinete

internal suspend fun mandarCodigo(
  vm: AppViewModel,
  email: String,
  aviso: (String) -> Unit
) {
  vm.servidor.pedirCodigoSenha(email)
  // Skipped if the request throws, so mode and notice stay unchanged.
  aviso("Código enviado para ${email}. Olhe também o spam.")
}
