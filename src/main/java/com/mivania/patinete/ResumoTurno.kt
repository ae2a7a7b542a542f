/*
 * Holds counts and derives earnings: baterias, patinetes and organizacoes are each multiplied by
 * their rate in valores, then summed into valor.
 */
package com.mivania.patinete

data class ResumoTurno(
    val baterias: Int,
    val retiradas: Int,
    val devolvidas: Int,
    val patinetes: Int,
    val organizacoes: Int,
    val emTransporte: Int,
    val valores: Valores
) {
    val ganhoBaterias get() = baterias * valores.bateria
    val ganhoPatinetes get() = patinetes * valores.patinete
    val ganhoOrganizacoes get() = organizacoes * valores.organizacao
    val valor get() = ganhoBaterias + ganhoPatinetes + ganhoOrganizacoes

    /**
     * Clamped at zero, so 3 retiradas minus 5 baterias gives 0, not -2.
     */
    val carregadasComVoce get() = (retiradas - baterias).coerceAtLeast(0)
    val usadasComVoce get() = (baterias - devolvidas).coerceAtLeast(0)
}
