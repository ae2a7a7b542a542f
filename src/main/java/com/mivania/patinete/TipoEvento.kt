/*
 * Enumerates operator actions, each with a display label, an icon and a flag for whether the
 * action asks for a photo.
 */
package com.mivania.patinete

import androidx.compose.ui.graphics.vector.ImageVector

/** O que o operador fez. Nomes desconhecidos viram TROCA. */
enum class TipoEvento(val rotulo: String, val icone: ImageVector, val pedeFoto: Boolean) {
    INICIO_TURNO("Começou o turno", Icones.iniciar, false),
    FIM_TURNO("Terminou o turno", Icones.parar, false),
    RETIRADA("Retirou baterias carregadas", Icones.entrada, true),
    DEVOLUCAO("Devolveu baterias usadas", Icones.saida, true),
    TROCA("Trocou bateria", Icones.bateria, false),
    ORGANIZACAO("Organizou estacionamento", Icones.estacionamento, true),
    PATINETE_COLETADO("Pegou patinete para levar", Icones.patinete, false),
    PATINETE_ENTREGUE("Deixou patinete no novo lugar", Icones.mover, true);

    companion object {
        /**
         * Matches the exact, case-sensitive constant name, so "troca" or any unknown text both
         * become TROCA.
         */
        fun de(valor: String) = entries.find { it.name == valor } ?: TROCA
    }
}
