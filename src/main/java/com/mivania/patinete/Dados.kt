/*
 * Keeps the app's local state as one immutable snapshot of lists, with derived getters that rescan
 * the lists on every call.
 */
package com.mivania.patinete

data class Dados(
    val perfil: Perfil? = null,
    val turnos: List<Turno> = emptyList(),
    val eventos: List<Evento> = emptyList(),
    val fotos: List<Foto> = emptyList(),
    val lancamentos: List<Lancamento> = emptyList(),
    val pontos: List<Ponto> = emptyList(),
    val avisos: List<Aviso> = emptyList(),
    val avisosLidos: Set<String> = emptySet(),
    val ultimaSincronia: Long = 0L,
) {
    /**
     * If several shifts are open, the first in list order is taken.
     */
    val turnoAberto: Turno? get() = turnos.firstOrNull { it.aberto }
    fun eventosDo(turnoId: String) = eventos.filter { it.turnoId == turnoId && !it.excluido }
    /**
     * A null id or no match gives null; with duplicate ids the first wins.
     */
    fun foto(id: String?) = id?.let { i -> fotos.firstOrNull { it.id == i } }
    fun ponto(id: String?) = id?.let { i -> pontos.firstOrNull { it.id == i } }
    // Itens ainda não sincronizados; fotos contam também enquanto não enviadas
    val pendentes: Int get() = turnos.count { it.sujo } + eventos.count { it.sujo } +
            fotos.count { it.sujo || !it.enviada } + lancamentos.count { it.sujo }
    val avisosNovos: Int get() = avisos.count { it.id !in avisosLidos }
}
