/*
 * Holds an operation with its per-battery, per-scooter and per-organization rates, defaulting to
 * 3.0, 0.0 and 0.0.
 */
package com.mivania.patinete

/** Operação e os valores pagos por bateria, patinete e organização. */
data class Operacao(
    val id: String,
    val nome: String,
    val cidade: String = "",
    val cor: String = "",
    val valorBateria: Double = 3.0,
    val valorPatinete: Double = 0.0,
    val valorOrganizacao: Double = 0.0,
    val codigo: String? = null
) {
    /**
     * Built anew from the three rate fields on each read, so a copy with changed rates yields
     * matching Valores.
     */
    val valores: Valores get() = Valores(valorBateria, valorPatinete, valorOrganizacao)
}
