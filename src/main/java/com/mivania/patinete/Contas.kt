/*
 * Computes shift summaries, a financial report for a range of days and distances to work points,
 * all from plain data with no shared state. resumo totals the non-deleted events of one shift by
 * type. financeiro runs resumo on every shift that started inside the range, adds up hours, task
 * counts and earnings, then sums the ledger entries of the same days. metros gives the
 * great-circle distance that pontosPorDistancia uses to rank active points, and pontoAqui uses
 * that ranking to pick the point covering the current position.
 */
package com.mivania.patinete

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Funções puras (sem Android/Compose) — calculadas do zero a partir dos eventos. */
object Contas {

    /**
     * The shift's own values win, then the profile's current values, then the Valores() default,
     * so a shift that stored its values keeps them after the profile changes.
     */
    fun valoresDo(turno: Turno?, perfil: Perfil?): Valores =
        turno?.valores ?: perfil?.valoresAtuais ?: Valores()

    fun resumo(eventos: List<Evento>, valores: Valores): ResumoTurno {
        // Soft-deleted events are dropped before any sum, so they count nowhere.
        val ativos = eventos.filter { !it.excluido }
        // Sums quantidade, not the number of events; two TROCA events of 3 and 2 give 5.
        fun soma(t: TipoEvento) = ativos.filter { it.tipo == t }.sumOf { it.quantidade }
        val trocas = soma(TipoEvento.TROCA)
        val entregues = soma(TipoEvento.PATINETE_ENTREGUE)
        // The sixth argument is collected minus delivered, clamped at zero; 2 collected and 5
        // delivered give 0, not -3.
        return ResumoTurno(
            trocas,
            soma(TipoEvento.RETIRADA),
            soma(TipoEvento.DEVOLUCAO),
            entregues,
            soma(TipoEvento.ORGANIZACAO),
            (soma(TipoEvento.PATINETE_COLETADO) - entregues).coerceAtLeast(0),
            valores,
        )
    }

    // ---- Relatório financeiro (a partir do log) ----

    /** Dia (como índice) a que pertence um instante, no calendário local. */
    fun diaDe(ms: Long): Long =
        Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay()

    /** Intervalo de dias (inclusive) do período escolhido. */
    fun intervalo(p: Periodo, hoje: LocalDate = LocalDate.now()): LongRange = when (p) {
        Periodo.HOJE -> LongRange(hoje.toEpochDay(), hoje.toEpochDay())
        Periodo.SEMANA -> {
            // dayOfWeek.value runs 1 (Monday) to 7 (Sunday), so a Wednesday steps back 2 days and
            // the week always runs Monday to Sunday.
            val ini = hoje.minusDays((hoje.dayOfWeek.value - 1).toLong()) // segunda
            LongRange(ini.toEpochDay(), ini.plusDays(6).toEpochDay())
        }
        // lengthOfMonth covers 28 to 31 days, so the range ends on the real last day.
        Periodo.MES -> LongRange(hoje.withDayOfMonth(1).toEpochDay(), hoje.withDayOfMonth(hoje.lengthOfMonth()).toEpochDay())
        // The full Long range contains every day index, so nothing is filtered out.
        Periodo.TUDO -> LongRange(Long.MIN_VALUE, Long.MAX_VALUE)
    }

    enum class Periodo(val rotulo: String) { HOJE("Hoje"), SEMANA("Esta semana"), MES("Este mês"), TUDO("Tudo") }

    data class Financeiro(
        val turnos: Int, val horas: Double,
        val baterias: Int, val patinetes: Int, val organizacoes: Int,
        val ganhoBaterias: Double, val ganhoPatinetes: Double, val ganhoOrganizacoes: Double,
        val valoresUsados: Set<Valores>, // os valores vigentes nos turnos do período
        val extras: Double, val gastos: Double, val recebido: Double, val aReceber: Double,
    ) {
        val ganhoTarefas get() = ganhoBaterias + ganhoPatinetes + ganhoOrganizacoes
        val bruto get() = ganhoTarefas + extras
        val liquido get() = bruto - gastos
        /**
         * Below 0.05 h (3 minutes) the rate is 0, so zero or near-zero hours never divide.
         */
        val porHora get() = if (horas > 0.05) liquido / horas else 0.0
    }

    /** Consolida turnos (iniciados no período) + lançamentos do período. [ate] = "agora" pra turno aberto. */
    fun financeiro(dados: Dados, periodo: LongRange, ate: Long = agora()): Financeiro {
        // A shift belongs to the day it started in the local zone, so one crossing midnight counts
        // entirely on its start day.
        val turnos = dados.turnos.filter { diaDe(it.inicio) in periodo }
        var nT = 0; var horas = 0.0; var b = 0; var p = 0; var o = 0
        var gb = 0.0; var gp = 0.0; var go_ = 0.0; var aReceber = 0.0
        // LinkedHashSet keeps each distinct set of values once, in first-seen order.
        val usados = LinkedHashSet<Valores>()
        for (t in turnos) {
            nT++
            val r = resumo(dados.eventosDo(t.id), valoresDo(t, dados.perfil))
            // An open shift (fim null) is measured up to ate; 5,400,000 ms / 3,600,000 gives 1.5
            // h.
            horas += ((t.fim ?: ate) - t.inicio) / 3_600_000.0
            b += r.baterias; p += r.patinetes; o += r.organizacoes
            gb += r.ganhoBaterias; gp += r.ganhoPatinetes; go_ += r.ganhoOrganizacoes
            usados.add(r.valores)
            // Only unpaid shifts add to aReceber, whatever RECEBIDO entries exist.
            if (!t.pago) aReceber += r.valor
        }
        var extras = 0.0; var gastos = 0.0; var recebido = 0.0
        // Ledger entries are matched by their own dia, not through diaDe.
        dados.lancamentos.filter { !it.excluido && it.dia in periodo }.forEach {
            when (it.tipo) { TipoLancamento.EXTRA -> extras += it.valor; TipoLancamento.GASTO -> gastos += it.valor; TipoLancamento.RECEBIDO -> recebido += it.valor; else -> {} }
        }
        return Financeiro(nT, horas, b, p, o, gb, gp, go_, usados, extras, gastos, recebido, aReceber)
    }

    // ---- Geofence / ponto de trabalho ----

    fun metros(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Mean Earth radius in metres, used by the haversine formula, so the result is in metres.
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).let { it * it }
        return 2 * r * asin(sqrt(a))
    }

    /**
     * Points with no known position get a null distance and sort last via MAX_VALUE; sortedBy is
     * stable, so they keep their relative order.
     */
    fun pontosPorDistancia(pontos: List<Ponto>, aqui: Posicao?): List<Pair<Ponto, Double?>> =
        pontos.filter { it.ativo }
            .map { it to aqui?.let { p -> metros(p.lat, p.lon, it.lat, it.lon) } }
            .sortedBy { it.second ?: Double.MAX_VALUE }

    /** O ponto em que você está agora (dentro do raio + imprecisão do GPS), se houver. */
    fun pontoAqui(pontos: List<Ponto>, aqui: Posicao?): Ponto? =
        pontosPorDistancia(pontos, aqui).firstOrNull { (p, d) -> d != null && d <= p.raioM + (aqui?.precisaoM ?: 0f) }?.first
}
