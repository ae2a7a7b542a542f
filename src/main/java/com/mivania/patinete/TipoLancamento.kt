/*
 * Entry types with a label and whether they add to the balance; unknown names parse as GASTO.
 */
package com.mivania.patinete

/** Tipos fixos: Extra (soma), Gasto (subtrai), Recebi pagamento. */
enum class TipoLancamento(val rotulo: String, val soma: Boolean) {
    EXTRA("Ganho extra", soma = true),
    GASTO("Gasto", soma = false),
    RECEBIDO("Recebi pagamento", soma = true);

    companion object { fun de(v: String) = entries.find { it.name == v } ?: GASTO }
}
