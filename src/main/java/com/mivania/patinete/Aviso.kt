package com.mivania.patinete

/**
 * Um aviso: título, texto, se está fixado e quando foi criado.
 */
data class Aviso(
    val id: String,
    val titulo: String,
    val texto: String,
    val fixado: Boolean,
    val criadoEm: Long,
)
