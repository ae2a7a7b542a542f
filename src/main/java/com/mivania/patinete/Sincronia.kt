/*
 * Moves data both ways between the local store (Armazem) and the server (Servidor). Each run is
 * serialized by a mutex and has three steps. First it sends dirty turnos, eventos and lancamentos
 * and any unsent photos. Then it pulls the user's context, and only on an empty store that has
 * never synced does it pull recent history. The last-sync time is stamped only after all three
 * succeed. agendar queues a WorkManager job whose worker calls rodar and turns its outcome into
 * success, failure or retry.
 */
package com.mivania.patinete

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Faz a ponte entre o diário local e o servidor.
 *
 * • Envia só o que está marcado como `sujo`, e só limpa a marca depois que o
 *   servidor aceitou o envio.
 * • Recebe o contexto do entregador (perfil, operação, pontos e avisos).
 * • Num aparelho sem turnos e que nunca sincronizou, traz o histórico recente.
 */
object Sincronia {

    /**
     * Shared by every rodar call in this process, so a worker run and a direct call can't
     * interleave sends with flag clearing.
     */
    private val trava = Mutex()

    fun agendar(ctx: Context) {
        // The CONNECTED constraint makes WorkManager hold the job until a network is available.
        val pedido = OneTimeWorkRequest.Builder(Trabalho::class.java)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .build()
        // Unique name plus APPEND_OR_REPLACE: a new request is chained after one that is pending
        // or running, so repeated calls queue runs instead of running them side by side. A chain
        // that failed or was cancelled is replaced.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "sincronia",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            pedido
        )
    }

    /**
     * Runs on the IO dispatcher because server calls and photo file reads block.
     */
    suspend fun rodar(ctx: Context) = withContext(Dispatchers.IO) {
        trava.withLock {
            val srv = Servidor.de(ctx)
            // Leaving here also skips the ultimaSincronia stamp, so a later logged-in run still
            // counts as a first sync.
            if (!srv.configurado || !srv.logado) return@withLock
            val arm = Armazem.de(ctx)

            // Any exception from these steps propagates out of rodar before the stamp, so Trabalho
            // asks for a retry and dirty flags stay set.
            enviar(srv, arm)
            receberContexto(srv, arm)
            // Espelho recém-instalado / aparelho novo com sessão: traz o histórico.
            if (arm.atual.turnos.isEmpty() && arm.atual.ultimaSincronia == 0L) {
                restaurarHistorico(srv, arm)
            }
            // Written last, so it marks a run in which sending, context and any restore all
            // completed.
            arm.mudar { it.copy(ultimaSincronia = agora()) }
        }
    }

    // ===================================================================
    //  Enviar
    // ===================================================================

    private fun enviar(srv: Servidor, arm: Armazem) {
        // Snapshot used only to choose what to send; clearing later goes through arm.mudar against
        // the latest state.
        val d = arm.atual

        val turnosS = d.turnos.filter { it.sujo }
        // Each table's whole dirty set goes in one gravar call, even when the set is empty; if it
        // throws, limpar below is never reached.
        srv.gravar("turnos", JSONArray(turnosS.map { turnoJson(it) }))
        // Maps each sent id to the atualizado that was sent. Example: turno "a" is sent at version
        // 100 and edited to 150 during the upload. enviados["a"] is 100, which does not equal 150,
        // so "a" stays sujo for the next run.
        limpar(arm, turnosS.associate { it.id to it.atualizado }) { x, f ->
            x.copy(turnos = x.turnos.map { t -> if (f(t.id, t.atualizado)) t.copy(sujo = false) else t })
        }

        val eventosS = d.eventos.filter { it.sujo }
        srv.gravar("eventos", JSONArray(eventosS.map { eventoJson(it) }))
        limpar(arm, eventosS.associate { it.id to it.atualizado }) { x, f ->
            x.copy(eventos = x.eventos.map { e -> if (f(e.id, e.atualizado)) e.copy(sujo = false) else e })
        }

        val lancsS = d.lancamentos.filter { it.sujo }
        srv.gravar("lancamentos", JSONArray(lancsS.map { lancamentoJson(it) }))
        limpar(arm, lancsS.associate { it.id to it.atualizado }) { x, f ->
            x.copy(lancamentos = x.lancamentos.map { l ->
                if (f(l.id, l.atualizado)) l.copy(sujo = false) else l
            })
        }

        // Fotos: sobe o arquivo, grava o registro, e só então marca como enviada.
        for (f in arm.atual.fotos.filter { !it.enviada }) {
            // The loop filters the current store, not the snapshot d, so photos added after the
            // snapshot are also picked up.
            val arq = File(f.arquivo)
            // A photo whose file is gone is skipped without being marked, so every later run looks
            // at it again.
            if (!arq.exists()) continue
            // The file goes up first because the key it returns is needed for the record written
            // next.
            val chave = srv.enviarFoto(f.id, arq.readBytes())
            // One gravar per photo; if this throws after the upload, the photo stays unsent and
            // the file is uploaded again next run.
            srv.gravar("fotos", JSONArray().put(fotoJson(f, chave)))
            // Matches by id only, with no version check, and sets both enviada and sujo to false.
            arm.mudar { x ->
                x.copy(fotos = x.fotos.map { g ->
                    if (g.id == f.id) g.copy(enviada = true, sujo = false) else g
                })
            }
        }
    }

    /**
     * Limpa o "sujo" de quem foi enviado, mas só se o registro ainda estiver na
     * mesma versão (mesmo `atualizado`) que foi enviada.
     */
    private fun limpar(
        arm: Armazem,
        enviados: Map<String, Long>,
        f: (Dados, (String, Long) -> Boolean) -> Dados
    ) {
        // Nothing was sent, so the store is not written at all.
        if (enviados.isEmpty()) return
        // The predicate is true only for a sent id at the same version; an id that was not sent
        // gives null, which never equals v.
        arm.mudar { d -> f(d) { id, v -> enviados[id] == v } }
    }

    // ===================================================================
    //  Receber
    // ===================================================================

    private fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()

    /**
     * All four keys are always written; a null position gives JSON nulls and simulada false.
     */
    private fun JSONObject.posicao(p: Posicao?): JSONObject = this
        .put("lat", p?.lat ?: JSONObject.NULL)
        .put("lon", p?.lon ?: JSONObject.NULL)
        .put("precisao_m", p?.precisaoM?.toDouble() ?: JSONObject.NULL)
        .put("simulada", p?.simulada ?: false)

    /**
     * Times go out as UTC ISO-8601 instants via iso; a null fim or null valores become JSON null.
     */
    fun turnoJson(t: Turno): JSONObject = JSONObject()
        .put("id", t.id).put("funcao", t.funcao.name).put("inicio", iso(t.inicio))
        .put("fim", t.fim?.let { iso(it) } ?: JSONObject.NULL)
        .put("pago", t.pago)
        .put("atualizado_em", iso(t.atualizado))
        .put("valor_bateria", t.valores?.bateria ?: JSONObject.NULL)
        .put("valor_patinete", t.valores?.patinete ?: JSONObject.NULL)
        .put("valor_organizacao", t.valores?.organizacao ?: JSONObject.NULL)

    /**
     * The optional ids and the position become JSON null when absent; obs and excluido are always
     * written.
     */
    fun eventoJson(e: Evento): JSONObject = JSONObject()
        .put("id", e.id).put("turno_id", e.turnoId).put("tipo", e.tipo.name)
        .put("quando", iso(e.quando)).posicao(e.posicao)
        .put("ponto_id", e.pontoId ?: JSONObject.NULL)
        .put("quantidade", e.quantidade).put("patinete", e.patinete)
        .put("foto_id", e.fotoId ?: JSONObject.NULL)
        .put("obs", e.obs).put("excluido", e.excluido)
        .put("atualizado_em", iso(e.atualizado))
        .put("origem_id", e.origemId ?: JSONObject.NULL)

    /**
     * dia is an epoch-day count, converted to an ISO local date string through LocalDate.
     */
    fun lancamentoJson(l: Lancamento): JSONObject = JSONObject()
        .put("id", l.id).put("dia", LocalDate.ofEpochDay(l.dia).toString())
        .put("tipo", l.tipo.name).put("descricao", l.descricao).put("valor", l.valor)
        .put("excluido", l.excluido).put("atualizado_em", iso(l.atualizado))

    /**
     * atualizado_em is the current time, not a timestamp stored on the photo.
     */
    fun fotoJson(f: Foto, chave: String): JSONObject = JSONObject()
        .put("id", f.id).put("evento_id", f.eventoId).put("chave", chave)
        .put("quando", iso(f.quando)).posicao(f.posicao)
        .put("atualizado_em", iso(agora()))

    /** Lê os valores da linha; null quando não há `valor_bateria`. */
    fun valoresDoBanco(o: JSONObject?): Valores? {
        // A missing or null valor_bateria means no values at all; the other two fields then
        // default to zero.
        if (o == null || !o.has("valor_bateria") || o.isNull("valor_bateria")) return null
        return Valores(
            o.valorOuZero("valor_bateria"),
            o.valorOuZero("valor_patinete"),
            o.valorOuZero("valor_organizacao")
        )
    }

    /**
     * isNull is true for both a missing key and JSON null; a value that isn't numeric also falls
     * to 0.0 through optDouble.
     */
    private fun JSONObject.valorOuZero(chave: String): Double =
        if (isNull(chave)) 0.0 else optDouble(chave, 0.0)

    // Texto vazio ou "null" vindo do servidor vira o padrão.
    private fun String?.ou(padrao: String): String =
        if (isNullOrBlank() || this == "null") padrao else this

    /** Busca o contexto do entregador no servidor e o aplica. */
    fun receberContexto(srv: Servidor, arm: Armazem) {
        // A reply that is not a JSON object throws here and aborts the run.
        val c = JSONObject(srv.rpc("meu_contexto"))
        // A missing session id or email becomes an empty string, used only as a fallback below.
        aplicarContexto(arm, c, srv.userId ?: "", srv.email ?: "")
    }

    /** Aplica o snapshot devolvido pelo `meu_contexto`. */
    fun aplicarContexto(arm: Armazem, c: JSONObject, userId: String, email: String) {
        val perfilJson = c.optJSONObject("perfil")
        val operacao = c.optJSONObject("operacao")
        // With no operacao the profile gets a null operation; getString("id") throws if the id is
        // missing. A codigo that is empty or "null" becomes null.
        val operacaoInfo = operacao?.let {
            Operacao(
                it.getString("id"),
                it.optString("nome"),
                it.optString("cidade"),
                it.optString("cor"),
                it.optDouble("valor_bateria", 0.0),
                it.optDouble("valor_patinete", 0.0),
                it.optDouble("valor_organizacao", 0.0),
                it.optString("codigo").ou("").takeIf { cod -> cod.isNotEmpty() }
            )
        }

        // An absent array gives an empty list. lat and lon are required; raio_m defaults to 80 and
        // ativo to true.
        val pontos = c.optJSONArray("pontos").objetos().map {
            Ponto(
                id = it.getString("id"),
                nome = it.optString("nome"),
                lat = it.getDouble("lat"),
                lon = it.getDouble("lon"),
                raioM = it.optInt("raio_m", 80),
                endereco = it.optString("endereco"),
                senha = it.optString("senha"),
                instrucoes = it.optString("instrucoes"),
                horario = it.optString("horario"),
                ativo = it.optBoolean("ativo", true)
            )
        }

        // A missing or unparseable criado_em becomes 0 through data.
        val avisos = c.optJSONArray("avisos").objetos().map {
            Aviso(
                it.getString("id"),
                it.optString("titulo"),
                it.optString("texto"),
                it.optBoolean("fixado"),
                data(it.optString("criado_em"))
            )
        }

        // Pontos and avisos are replaced wholesale. The profile prefers the server's user_id,
        // falls back to the previous local nome and the session email, and uses "mei" when the
        // perfil object is absent.
        arm.mudar { d ->
            d.copy(
                perfil = Perfil(
                    userId = c.optString("user_id", userId),
                    nome = perfilJson?.optString("nome").ou(d.perfil?.nome.orEmpty()),
                    email = perfilJson?.optString("email").ou(email),
                    funcao = Funcao.de(perfilJson?.optString("funcao")),
                    papel = perfilJson?.optString("papel") ?: "mei",
                    operacao = operacaoInfo,
                    valores = valoresDoBanco(perfilJson)
                ),
                pontos = pontos,
                avisos = avisos
            )
        }
    }

    /** Traz os últimos 90 dias do servidor para encher o espelho local. */
    private fun restaurarHistorico(srv: Servidor, arm: Armazem) {
        // Cutoff is today minus 90 days as an ISO date string, used as a greater-or-equal filter
        // in each query.
        val desde = LocalDate.now().minusDays(90).toString()

        // Rows come from the server, so they start clean (sujo false).
        val turnos = srv.ler("turnos?select=*&inicio=gte.$desde&order=inicio.desc").objetos()
            .map { o ->
                Turno(
                    id = o.getString("id"),
                    funcao = Funcao.de(o.optString("funcao")),
                    inicio = data(o.getString("inicio")),
                    fim = o.optString("fim").ou("").takeIf { it.isNotEmpty() }?.let { data(it) },
                    pago = o.optBoolean("pago"),
                    atualizado = data(o.optString("atualizado_em")),
                    sujo = false,
                    valores = valoresDoBanco(o)
                )
            }
        // Only events belonging to these restored turnos are kept.
        val ids = turnos.map { it.id }.toSet()

        // With no turnos, the eventos request is skipped entirely.
        val eventos = if (ids.isEmpty()) emptyList() else {
            srv.ler("eventos?select=*&quando=gte.$desde").objetos()
                // só os eventos dos turnos trazidos
                .filter { it.getString("turno_id") in ids }
                .map { o ->
                    val lat = if (o.isNull("lat")) null else o.getDouble("lat")
                    // fotoId is always null here, and a position exists only when lat is present.
                    Evento(
                        id = o.getString("id"), turnoId = o.getString("turno_id"),
                        tipo = TipoEvento.de(o.optString("tipo")),
                        quando = data(o.getString("quando")),
                        posicao = lat?.let {
                            // The position's timestamp reuses the event's quando.
                            Posicao(it, o.getDouble("lon"), o.optDouble("precisao_m", 0.0).toFloat(), data(o.getString("quando")), o.optBoolean("simulada"))
                        },
                        pontoId = o.optString("ponto_id").ou("").takeIf { it.isNotEmpty() },
                        quantidade = o.optInt("quantidade", 1),
                        patinete = o.optString("patinete"),
                        fotoId = null,
                        obs = o.optString("obs"),
                        excluido = o.optBoolean("excluido"),
                        atualizado = data(o.optString("atualizado_em")),
                        sujo = false,
                        origemId = o.optString("origem_id").ou("").takeIf { it.isNotEmpty() }
                    )
                }
        }

        // Lancamentos are fetched by dia alone, independent of the restored turnos.
        val lancamentos = srv.ler("lancamentos?select=*&dia=gte.$desde").objetos()
            .map { o ->
                Lancamento(
                    id = o.getString("id"),
                    dia = LocalDate.parse(o.getString("dia")).toEpochDay(),
                    tipo = TipoLancamento.de(o.optString("tipo")),
                    descricao = o.optString("descricao"),
                    valor = o.getDouble("valor"),
                    excluido = o.optBoolean("excluido"),
                    atualizado = data(o.optString("atualizado_em")),
                    sujo = false
                )
            }

        // Junta o local com o do servidor; em id repetido, fica o registro local.
        arm.mudar { x ->
            x.copy(
                turnos = (x.turnos + turnos).distinctBy { it.id },
                eventos = (x.eventos + eventos).distinctBy { it.id },
                lancamentos = (x.lancamentos + lancamentos).distinctBy { it.id }
            )
        }
    }

    /**
     * Null gives an empty list; an element that is not an object makes getJSONObject throw.
     */
    private fun JSONArray?.objetos(): List<JSONObject> {
        if (this == null) return emptyList()
        val saida = ArrayList<JSONObject>(length())
        for (i in 0 until length()) saida.add(getJSONObject(i))
        return saida
    }

    /** Data do Postgres em ms. Devolve 0, sem lançar, quando a data falta ou é inválida. */
    fun data(s: String?): Long =
        s?.takeIf { it.isNotBlank() && it != "null" }
            ?.let { runCatching { OffsetDateTime.parse(it.replace(" ", "T")) }.getOrNull() }
            ?.toInstant()?.toEpochMilli() ?: 0L

    /**
     * WorkManager builds this from the class given in agendar, passing the context and parameters.
     */
    class Trabalho(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
        override suspend fun doWork(): Result =
            runCatching { rodar(applicationContext) }.exceptionOrNull().let { e ->
                when {
                    // A normal return, including the early exit when not logged in, counts as
                    // success.
                    e == null -> Result.success()
                    // Any other exception, including other server codes, asks WorkManager to retry
                    // later.
                    e is ErroServidor && e.codigo == 401 -> Result.failure() // não autorizado: não repete
                    else -> Result.retry()
                }
            }
    }
}
