/*
 * Closed set of routes: objects take no arguments, while data classes carry an id or TipoEvento,
 * so a when over Rota can be exhaustive.
 */
package com.mivania.patinete

sealed interface Rota {
    data object LevarPatinete : Rota
    data class DeixarPatinete(val coletaId: String) : Rota
    data object Organizar : Rota
    data object Conta : Rota
    data object ComoUsar : Rota
    data object Avisos : Rota
    data class Pronto(val eventoId: String) : Rota
    data class NoPonto(val tipo: TipoEvento) : Rota
    data class DetalheTurno(val turnoId: String) : Rota
}
