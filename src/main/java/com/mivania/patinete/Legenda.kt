/*
 * Builds Portuguese text for a recorded Evento: a multi-line message (de), label/value pairs for a
 * summary (resumo) and a short confirmation label (feito). Both de and resumo look up the base by
 * pontoId and the shift by turnoId in Dados, and format the time in pt-BR using the given zone. An
 * organization saved without its before photo is recognized only by obs equal to SEM_ANTES.
 */
package com.mivania.patinete

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object Legenda {

    // Marcador gravado no campo de observação quando uma organização foi registrada
    // sem a foto do antes.
    const val SEM_ANTES = "sem foto do antes"

    private fun titulo(e: Evento) = when (e.tipo) {
        TipoEvento.RETIRADA  -> "RETIRADA DE BATERIAS"
        TipoEvento.DEVOLUCAO -> "DEVOLUÇÃO DE BATERIAS"
        // For example, obs equal to SEM_ANTES gives the bare title, while any other obs, even
        // blank, appends (antes e depois).
        TipoEvento.ORGANIZACAO ->
            "ORGANIZAÇÃO DE ESTACIONAMENTO" +
                if (e.obs == SEM_ANTES) "" else " (antes e depois)"
        TipoEvento.PATINETE_ENTREGUE -> "PATINETE REALOCADO"
        else -> e.tipo.rotulo.uppercase()
    }

    /**
     * Returns null for types without a count line, and for a relocation whose patinete is blank;
     * de filters those nulls out.
     */
    private fun quantidade(e: Evento) = when (e.tipo) {
        TipoEvento.RETIRADA  -> "Quantidade: ${e.quantidade} carregadas"
        TipoEvento.DEVOLUCAO -> "Quantidade: ${e.quantidade} usadas"
        TipoEvento.ORGANIZACAO -> "Patinetes organizados: ${e.quantidade}"
        TipoEvento.PATINETE_ENTREGUE -> e.patinete.takeIf { it.isNotBlank() }?.let { "Patinete: $it" }
        else -> null
    }

    /** Rótulo curto confirmando o registro do evento. */
    fun feito(e: Evento) = when (e.tipo) {
        TipoEvento.RETIRADA  -> "Retirada registrada"
        TipoEvento.DEVOLUCAO -> "Devolução registrada"
        TipoEvento.ORGANIZACAO -> "Organização registrada"
        TipoEvento.PATINETE_ENTREGUE -> "Patinete realocado"
        else -> "${e.tipo.rotulo} registrado"
    }

    /**
     * Linhas do resumo do evento. A base usa o *nome atual* do
     * cadastro (o evento guarda o id).
     */
    fun resumo(e: Evento, d: Dados, fuso: TimeZone = TimeZone.getDefault()): List<Pair<String, String>> {
        val linhas = mutableListOf<Pair<String, String>>()
        d.ponto(e.pontoId)?.let { linhas += "Base" to it.nome }
        when (e.tipo) {
            TipoEvento.RETIRADA  -> linhas += "Baterias" to "${e.quantidade} carregadas"
            TipoEvento.DEVOLUCAO -> linhas += "Baterias" to "${e.quantidade} usadas"
            TipoEvento.ORGANIZACAO ->
                linhas += "Patinetes" to (e.quantidade.toString() +
                    if (e.obs == SEM_ANTES) " · sem foto do antes" else "")
            TipoEvento.PATINETE_ENTREGUE ->
                e.patinete.takeIf { it.isNotBlank() }?.let { linhas += "Patinete" to it }
            else -> Unit
        }
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe, and
        // its zone is set before formatting so the time shows in fuso.
        val fmt = SimpleDateFormat("dd/MM 'às' HH:mm", Locale("pt", "BR")); fmt.timeZone = fuso
        linhas += "Quando" to fmt.format(Date(e.quando))
        d.perfil?.let { p ->
            val turno = d.turnos.firstOrNull { it.id == e.turnoId }?.funcao?.rotulo
            linhas += "Quem" to listOfNotNull(p.nome.ifBlank { p.email }, turno).joinToString(" · ")
        }
        return linhas
    }

    // Link no formato https://maps.google.com/?q=lat,lon
    fun mapa(p: Posicao) = "https://maps.google.com/?q=%.6f,%.6f".format(Locale.US, p.lat, p.lon)

    /**
     * Lines go in a fixed order, and nulls from quantidade are removed before the lines are joined
     * with newlines.
     */
    fun de(e: Evento, d: Dados, fuso: TimeZone = TimeZone.getDefault()): String {
        val fmt = SimpleDateFormat("dd/MM/yyyy 'às' HH:mm", Locale("pt", "BR")); fmt.timeZone = fuso
        val quando = fmt.format(Date(e.quando))
        val perfil = d.perfil
        val turno = d.turnos.firstOrNull { it.id == e.turnoId }
        val op = perfil?.operacao
        val linhas = buildList {
            add(titulo(e))
            d.ponto(e.pontoId)?.let { add("Base: ${it.nome}") }
            add(quantidade(e))
            add("Data: $quando")
            if (perfil != null) {
                add("Quem: " + (perfil.nome.ifBlank { perfil.email }) + (turno?.let { t -> " (${t.funcao.rotulo})" } ?: ""))
            }
            // A blank name or city is dropped, so a city on its own prints without the separator.
            if (op != null) add("Operação: " + listOf(op.nome, op.cidade).filter { it.isNotBlank() }.joinToString(" · "))
            if (e.posicao != null) {
                add("Local: ${mapa(e.posicao)} (${precisaoTexto(e.posicao)})")
                // A simulated position still prints its link, followed by a warning line.
                if (e.posicao.simulada) add("ATENÇÃO: localização simulada no celular")
            } else {
                add("Local: GPS indisponível")
            }
            if (e.obs.isNotBlank() && e.obs != SEM_ANTES) add("Obs: ${e.obs}")
            add("Registrado no Movu Patinete")
        }.filterNotNull()
        return linhas.joinToString("\n")
    }
}
