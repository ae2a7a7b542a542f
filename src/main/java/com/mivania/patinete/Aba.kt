/*
 * Defines the four tabs of the bottom bar, in their order of declaration, each pairing a display
 * label with an icon from Icones.
 */
package com.mivania.patinete

import androidx.compose.ui.graphics.vector.ImageVector

/** As quatro abas da barra de baixo. PONTOS aparece com o rótulo "Bases". */
enum class Aba(val rotulo: String, val icone: ImageVector) {
    TURNO("Turno", Icones.bateria),
    PONTOS("Bases", Icones.armario),
    GANHOS("Ganhos", Icones.dinheiro),
    MAIS("Mais", Icones.perfil),
}
