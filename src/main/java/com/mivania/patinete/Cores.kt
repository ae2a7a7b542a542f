/*
 * Holds the app's Compose colours in one object, where several names are aliases of the same
 * Color, so changing marinho also changes azul, azulEscuro and texto.
 */
package com.mivania.patinete

import androidx.compose.ui.graphics.Color

/** Paleta do app (verde + marinho). */
object Cores {
    /**
     * Values are ARGB; the leading FF makes each colour fully opaque.
     */
    val marinho = Color(0xFF14143A)        // cor principal
    val marinhoMedio = Color(0xFF2E2E5C)

    val limao = Color(0xFF9BCB3C)          // destaque principal (verde)
    val limaoEscuro = Color(0xFF55751A)    // verde-escuro
    val limaoClaro = Color(0xFFF2F6E8)     // verde bem claro

    // Aliases
    val azul        = marinho
    /**
     * Points to azul, which is marinho, so it is not a separate shade.
     */
    val azulEscuro  = azul
    val azulClaro   = Color(0xFFF1F1EC)
    val fundo       = Color(0xFFF7F7F4)
    val cartao      = Color(0xFFFFFFFF)
    val linha       = Color(0xFFE8E8E3)
    val texto       = marinho
    val textoSuave  = Color(0xFF6E6E88)
    val textoClaro  = Color(0xFF9A9AB0)
    val ok          = Color(0xFF2F7D4F)
    val okClaro     = Color(0xFFEEF5EF)
    val atencao     = Color(0xFFB7791F)
    val atencaoClara = Color(0xFFFBF4E6)
    val erro        = Color(0xFFC0392B)
    val erroClaro   = Color(0xFFFBEDEB)
}
