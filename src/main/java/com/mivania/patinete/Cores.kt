/*
 * Holds the app's Compose colours in one object, where several names are aliases of the same
 * Color, so changing Marinho also changes Azul, AzulEscuro and Texto.
 */
package com.mivania.patinete

import androidx.compose.ui.graphics.Color

/** Paleta do app (verde + marinho). */
object Cores {
    /**
     * Values are ARGB; the leading FF makes each colour fully opaque.
     */
    val Marinho = Color(0xFF14143A)        // cor principal
    val MarinhoMedio = Color(0xFF2E2E5C)

    val Limao = Color(0xFF9BCB3C)          // destaque principal (verde)
    val LimaoEscuro = Color(0xFF55751A)    // verde-escuro
    val LimaoClaro = Color(0xFFF2F6E8)     // verde bem claro

    // Aliases
    val Azul        = Marinho
    /**
     * Points to Azul, which is Marinho, so it is not a separate shade.
     */
    val AzulEscuro  = Azul
    val AzulClaro   = Color(0xFFF1F1EC)
    val Fundo       = Color(0xFFF7F7F4)
    val Cartao      = Color(0xFFFFFFFF)
    val Linha       = Color(0xFFE8E8E3)
    val Texto       = Marinho
    val TextoSuave  = Color(0xFF6E6E88)
    val TextoClaro  = Color(0xFF9A9AB0)
    val Ok          = Color(0xFF2F7D4F)
    val OkClaro     = Color(0xFFEEF5EF)
    val Atencao     = Color(0xFFB7791F)
    val AtencaoClara = Color(0xFFFBF4E6)
    val Erro        = Color(0xFFC0392B)
    val ErroClaro   = Color(0xFFFBEDEB)
}
