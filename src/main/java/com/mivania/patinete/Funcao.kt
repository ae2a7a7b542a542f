/*
 * Maps a stored name to a work role: de matches each constant's name exactly and returns CHARGER
 * for null or any unmatched string.
 */
package com.mivania.patinete

/** Funções de trabalho; [Companion.de] cai em [CHARGER] quando o nome não existe. */
enum class Funcao(val rotulo: String, val explicacao: String) {
    CHARGER("Charger", "Troca baterias dos patinetes"),
    SCOUT("Scout", "Leva patinetes de um lugar para outro e organiza os estacionamentos");

    companion object {
        fun de(s: String?): Funcao = entries.firstOrNull { it.name == s } ?: CHARGER
    }
}
