/*
 * Immutable record of a work shift; a missing end time marks it as still running.
 */
package com.mivania.patinete

/** Um turno de trabalho numa função. */
data class Turno(
    val id: String = novoId(),
    val funcao: Funcao,
    val inicio: Long,
    val fim: Long? = null,
    val pago: Boolean = false,
    val atualizado: Long = agora(),
    val sujo: Boolean = true,
    // valores do turno, se houver
    val valores: Valores? = null,
) {
    /**
     * Any non-null end time, even 0, closes the shift.
     */
    val aberto: Boolean get() = fim == null
}
