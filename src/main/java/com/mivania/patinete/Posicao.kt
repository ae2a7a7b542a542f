/*
 * Records one position fix with its precision and timestamp, where simulada defaults to false.
 */
package com.mivania.patinete

data class Posicao(
    val lat: Double,
    val lon: Double,
    val precisaoM: Float,
    val quando: Long,
    val simulada: Boolean = false
)
