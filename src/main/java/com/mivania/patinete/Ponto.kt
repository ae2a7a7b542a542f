/*
 * Describes a named point by lat/lon, with raioM 80 and ativo true unless given otherwise.
 */
package com.mivania.patinete

data class Ponto(
    val id: String,
    val nome: String,
    val lat: Double,
    val lon: Double,
    val raioM: Int = 80,
    val endereco: String = "",
    val senha: String = "",
    val instrucoes: String = "",
    val horario: String = "",
    val ativo: Boolean = true
)
