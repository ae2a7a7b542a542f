package com.mivania.patinete

/** Foto registrada durante um evento. */
data class Foto(
        val id: String = novoId(),
        val eventoId: String,
        val arquivo: String,
        val quando: Long,
        val posicao: Posicao?,
        val enviada: Boolean = false,
        val sujo: Boolean = true
)
