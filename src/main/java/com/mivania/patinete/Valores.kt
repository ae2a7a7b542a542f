package com.mivania.patinete

/** Valores de bateria, patinete e organização. */
data class Valores(
    val bateria: Double = 0.0,
    val patinete: Double = 0.0,
    val organizacao: Double = 0.0,
)
