/*
 * One event of a shift, linked by turnoId; excluido hides it from eventosDo, and sujo starts true
 * so it counts as pending.
 */
package com.mivania.patinete

data class Evento(
    val id: String = novoId(),
    val turnoId: String,
    val tipo: TipoEvento,
    val quando: Long = agora(),
    val posicao: Posicao? = null,
    val pontoId: String? = null,
    val quantidade: Int = 1,
    val patinete: String = "",
    val fotoId: String? = null,
    val obs: String = "",
    val excluido: Boolean = false,
    val atualizado: Long = agora(),
    val sujo: Boolean = true,
    val origemId: String? = null,
)
