/*
 * Keeps the app's whole local state as one Dados value, held in a StateFlow and mirrored to a
 * single JSON file in the app's files directory. The file is read once, when de builds the single
 * instance. After that, every change goes through mudar, which applies a function to the current
 * value, publishes the result and rewrites the whole file. The companion's paired Json and De
 * functions convert each record to and from JSONObject, filling missing fields with defaults and
 * dropping list entries that fail to parse.
 */
package com.mivania.patinete

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Guarda local do aplicativo em um arquivo JSON único.
 *
 * A mudança acontece **na memória e depois no disco**. Toda alteração passa
 * por [mudar], que atualiza o estado observável e regrava o arquivo. As telas
 * reagem ao fluxo [dados]; quem precisa do valor atual em um ponto de decisão
 * usa [atual] (que é o mesmo conteúdo, lido daquele fluxo).
 */
class Armazem private constructor(private val ctx: Context) {

    /**
     * Must stay declared before _dados: property initializers run in order, and carregar reads
     * this file during construction.
     */
    private val arquivo = File(ctx.filesDir, "dados.json")
    /**
     * Loading runs synchronously here, on whichever thread first calls de.
     */
    private val _dados = MutableStateFlow(carregar())

    /** Estado observável da aplicação inteira. */
    val dados: StateFlow<Dados> = _dados

    /** Valor atual. */
    val atual: Dados get() = _dados.value

    /** Todas as mudanças passam aqui. Atualiza a memória e regrava o disco. */
    @Synchronized
    fun mudar(f: (Dados) -> Dados) {
        // The read-compute-write runs under the instance lock, so two concurrent calls cannot both
        // start from the same old value and lose one change.
        val novo = f(_dados.value)
        // If novo equals the old value, collectors of dados are not notified, but the file is
        // still rewritten.
        _dados.value = novo
        // Because the new value is already published, later mudar calls build on it, and the next
        // successful salvar writes it out.
        runCatching { salvar(novo) }   // um disco que falha não "volta" atrás
    }

    /** Pasta privada das fotos (não aparecem na galeria). */
    fun pastaFotos(): File = File(ctx.filesDir, "fotos").apply { mkdirs() }

    /** Apaga as fotos e todos os dados. */
    fun limpar() {
        // Deletes only entries directly inside the folder; when listFiles returns null, nothing is
        // deleted.
        pastaFotos().listFiles()?.forEach { it.delete() }
        // Going through mudar both publishes the empty state and writes it to disk.
        mudar { Dados() }
    }

    // ---- gravação ----------------------------------------------------

    private fun salvar(d: Dados) {
        val json = JSONObject().apply {
            // A null profile writes no key; on load optJSONObject then yields null, so perfil
            // stays null.
            d.perfil?.let { put("perfil", perfilJson(it)) }
            put("turnos", JSONArray(d.turnos.map(::turnoJson)))
            put("eventos", JSONArray(d.eventos.map(::eventoJson)))
            put("fotos", JSONArray(d.fotos.map(::fotoJson)))
            put("lancamentos", JSONArray(d.lancamentos.map(::lancamentoJson)))
            put("pontos", JSONArray(d.pontos.map(::pontoJson)))
            put("avisos", JSONArray(d.avisos.map(::avisoJson)))
            // Stored as a plain array of strings and rebuilt with toSet on load, so duplicates
            // collapse.
            put("avisosLidos", JSONArray(d.avisosLidos.toList()))
            put("ultimaSincronia", d.ultimaSincronia)
        }
        // grava num temporário e renomeia: o arquivo fica sempre completo
        val temp = File(arquivo.parentFile, "dados.json.tmp")
        // A crash during this write can only damage the temporary copy, not dados.json.
        temp.writeText(json.toString())
        temp.renameTo(arquivo)
    }

    // ---- leitura -----------------------------------------------------
    // Cada item é lido com [runCatching]: um registro que não se consegue ler
    // é descartado, não derruba o aplicativo.

    private fun carregar(): Dados = runCatching {
        // This return exits carregar itself, because runCatching is inline.
        if (!arquivo.exists()) return Dados()
        // A failed read or malformed JSON throws here, and getOrElse sets the file aside before
        // the load turns into an empty Dados. Profile and avisosLidos are parsed on their own, so
        // one that fails, such as a profile without userId, is dropped alone.
        val j = JSONObject(arquivo.readText())
        Dados(
            perfil = j.optJSONObject("perfil")?.let { runCatching { perfilDe(it) }.getOrNull() },
            turnos = j.lista("turnos", ::turnoDe),
            eventos = j.lista("eventos", ::eventoDe),
            fotos = j.lista("fotos", ::fotoDe),
            lancamentos = j.lista("lancamentos", ::lancamentoDe),
            pontos = j.lista("pontos", ::pontoDe),
            avisos = j.lista("avisos", ::avisoDe),
            avisosLidos = runCatching { j.optJSONArray("avisosLidos")
                ?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } }.getOrNull() ?: emptySet(),
            ultimaSincronia = j.optLong("ultimaSincronia"),
        )
    }.getOrElse {
        // um arquivo que não se lê fica ao lado, e a próxima gravação não o apaga
        arquivo.renameTo(File(arquivo.parentFile, "dados.json.ilegivel"))
        Dados()
    }

    companion object {
        // Volatile, so a thread that skips the synchronized block still sees the published
        // instance.
        @Volatile private var unico: Armazem? = null

        // Double-checked creation: the unlocked read is the fast path, and the second check inside
        // synchronized stops two threads from building two instances.
        fun de(ctx: Context): Armazem =
            unico ?: synchronized(this) {
                // Only the application context is kept, so the singleton holds no Activity.
                unico ?: Armazem(ctx.applicationContext).also { unico = it }
            }

        // Only drops the reference. The next de builds a new instance that rereads the file, while
        // holders of the old instance keep its flow.
        internal fun esquecer() { unico = null }

        // A missing key or a non-array value gives an empty list.
        private fun <T> JSONObject.lista(chave: String, f: (JSONObject) -> T): List<T> {
            val a = optJSONArray(chave) ?: return emptyList()
            // Each element is parsed on its own, and failures become null and are filtered out.
            // For example, an array of three events where the second lacks turnoId yields two
            // events.
            return (0 until a.length()).mapNotNull { runCatching { f(a.getJSONObject(it)) }.getOrNull() }
        }

        // ---- campos que podem vir ausentes -------------------------------

        private fun JSONObject.texto(k: String) = if (isNull(k)) "" else optString(k, "")
        // texto treats a missing key and a JSON null alike, giving an empty string. This one maps
        // missing, null and blank all to null, so an empty codigo reads back as null.
        private fun JSONObject.textoOuNulo(k: String) =
            if (!has(k) || isNull(k)) null else optString(k).ifBlank { null }
        // Keeps absent or null apart from zero, whereas optLong alone would give 0.
        private fun JSONObject.longOuNulo(k: String) =
            if (has(k) && !isNull(k)) optLong(k) else null

        // ---- posição, valores e operação (usados como sub-objetos) -------

        fun posicaoJson(p: Posicao?): JSONObject? = p?.let {
            // precisaoM is stored under the key precisao, and posicaoDe reads that same key back.
            JSONObject().put("lat", it.lat).put("lon", it.lon)
                .put("precisao", it.precisaoM).put("quando", it.quando).put("simulada", it.simulada)
        }

        // lat and lon are required. Without them, getDouble throws, and lista drops the whole
        // event or photo holding this position.
        fun posicaoDe(o: JSONObject?): Posicao? = o?.let {
            Posicao(it.getDouble("lat"), it.getDouble("lon"), it.optDouble("precisao", 0.0).toFloat(),
                it.optLong("quando"), it.optBoolean("simulada"))
        }

        // Returns JSONObject.NULL rather than null, so the key stays present as an explicit null.
        fun valoresJson(v: Valores?): Any = v?.let {
            JSONObject().put("bateria", it.bateria).put("patinete", it.patinete)
                .put("organizacao", it.organizacao)
        } ?: JSONObject.NULL

        fun valoresDe(o: JSONObject?): Valores? = o?.let {
            Valores(it.optDouble("bateria", 0.0), it.optDouble("patinete", 0.0),
                it.optDouble("organizacao", 0.0))
        }

        fun operacaoJson(o: Operacao): JSONObject =
            JSONObject().put("id", o.id).put("nome", o.nome).put("cidade", o.cidade)
                .put("cor", o.cor).put("valorBateria", o.valorBateria)
                .put("valorPatinete", o.valorPatinete).put("valorOrganizacao", o.valorOrganizacao)
                .put("codigo", o.codigo ?: JSONObject.NULL)

        // id is required. A missing valorBateria reads as 3.0, while the other two amounts default
        // to 0.0.
        fun operacaoDe(o: JSONObject): Operacao = Operacao(
            id = o.getString("id"), nome = o.texto("nome"), cidade = o.texto("cidade"),
            cor = o.texto("cor"), valorBateria = o.optDouble("valorBateria", 3.0),
            valorPatinete = o.optDouble("valorPatinete", 0.0),
            valorOrganizacao = o.optDouble("valorOrganizacao", 0.0),
            codigo = o.textoOuNulo("codigo"),
        )

        // ---- perfil ------------------------------------------------------

        fun perfilJson(p: Perfil): JSONObject =
            JSONObject().put("userId", p.userId).put("nome", p.nome).put("email", p.email)
                .put("funcao", p.funcao.name).put("papel", p.papel)
                .put("valores", valoresJson(p.valores))
                .apply { p.operacao?.let { put("operacao", operacaoJson(it)) } }

        // Enums are stored by name and mapped back through their de functions. A missing papel
        // reads as "mei".
        fun perfilDe(o: JSONObject): Perfil = Perfil(
            userId = o.getString("userId"), nome = o.texto("nome"), email = o.texto("email"),
            funcao = Funcao.de(o.optString("funcao")), papel = o.optString("papel", "mei"),
            operacao = o.optJSONObject("operacao")?.let(::operacaoDe),
            valores = valoresDe(o.optJSONObject("valores")),
        )

        // ---- turno -------------------------------------------------------

        fun turnoJson(t: Turno): JSONObject =
            JSONObject().put("id", t.id).put("funcao", t.funcao.name).put("inicio", t.inicio)
                .put("fim", t.fim ?: JSONObject.NULL).put("pago", t.pago)
                .put("atualizado", t.atualizado).put("sujo", t.sujo)
                .put("valores", valoresJson(t.valores))

        // id and inicio are required. fim goes through longOuNulo, so a null fim stays null
        // instead of becoming 0.
        fun turnoDe(o: JSONObject): Turno = Turno(
            id = o.getString("id"), funcao = Funcao.de(o.optString("funcao")),
            inicio = o.getLong("inicio"), fim = o.longOuNulo("fim"), pago = o.optBoolean("pago"),
            atualizado = o.optLong("atualizado"), sujo = o.optBoolean("sujo"),
            valores = valoresDe(o.optJSONObject("valores")),
        )

        // ---- evento ------------------------------------------------------

        fun eventoJson(e: Evento): JSONObject =
            JSONObject().put("id", e.id).put("turnoId", e.turnoId).put("tipo", e.tipo.name)
                .put("quando", e.quando).put("posicao", posicaoJson(e.posicao) ?: JSONObject.NULL)
                .put("pontoId", e.pontoId ?: JSONObject.NULL).put("quantidade", e.quantidade)
                .put("patinete", e.patinete).put("fotoId", e.fotoId ?: JSONObject.NULL)
                .put("obs", e.obs).put("excluido", e.excluido).put("atualizado", e.atualizado)
                .put("sujo", e.sujo).put("origemId", e.origemId ?: JSONObject.NULL)

        // id, turnoId and quando are required. A missing quantidade reads as 1.
        fun eventoDe(o: JSONObject): Evento = Evento(
            id = o.getString("id"), turnoId = o.getString("turnoId"),
            tipo = TipoEvento.de(o.optString("tipo")), quando = o.getLong("quando"),
            posicao = posicaoDe(o.optJSONObject("posicao")), pontoId = o.textoOuNulo("pontoId"),
            quantidade = o.optInt("quantidade", 1), patinete = o.texto("patinete"),
            fotoId = o.textoOuNulo("fotoId"), obs = o.texto("obs"),
            excluido = o.optBoolean("excluido"), atualizado = o.optLong("atualizado"),
            sujo = o.optBoolean("sujo"), origemId = o.textoOuNulo("origemId"),
        )

        // ---- foto --------------------------------------------------------

        fun fotoJson(f: Foto): JSONObject =
            JSONObject().put("id", f.id).put("eventoId", f.eventoId).put("arquivo", f.arquivo)
                .put("quando", f.quando).put("posicao", posicaoJson(f.posicao) ?: JSONObject.NULL)
                .put("enviada", f.enviada).put("sujo", f.sujo)

        // id, eventoId and quando are required. Only the arquivo string is stored, not the image
        // itself.
        fun fotoDe(o: JSONObject): Foto = Foto(
            id = o.getString("id"), eventoId = o.getString("eventoId"), arquivo = o.texto("arquivo"),
            quando = o.getLong("quando"), posicao = posicaoDe(o.optJSONObject("posicao")),
            enviada = o.optBoolean("enviada"), sujo = o.optBoolean("sujo"),
        )

        // ---- lançamento --------------------------------------------------

        fun lancamentoJson(l: Lancamento): JSONObject =
            JSONObject().put("id", l.id).put("dia", l.dia).put("tipo", l.tipo.name)
                .put("descricao", l.descricao).put("valor", l.valor).put("excluido", l.excluido)
                .put("atualizado", l.atualizado).put("sujo", l.sujo)

        // An entry without a numeric valor is dropped by lista, because getDouble throws instead
        // of defaulting.
        fun lancamentoDe(o: JSONObject): Lancamento = Lancamento(
            id = o.getString("id"), dia = o.getLong("dia"),
            tipo = TipoLancamento.de(o.optString("tipo")), descricao = o.texto("descricao"),
            valor = o.getDouble("valor"), excluido = o.optBoolean("excluido"),
            atualizado = o.optLong("atualizado"), sujo = o.optBoolean("sujo"),
        )

        // ---- ponto e aviso -----------------------------------------------

        fun pontoJson(p: Ponto): JSONObject =
            JSONObject().put("id", p.id).put("nome", p.nome).put("lat", p.lat).put("lon", p.lon)
                .put("raioM", p.raioM).put("endereco", p.endereco).put("senha", p.senha)
                .put("instrucoes", p.instrucoes).put("horario", p.horario).put("ativo", p.ativo)

        // lat and lon are required. A missing raioM reads as 80, and a missing ativo reads as
        // true.
        fun pontoDe(o: JSONObject): Ponto = Ponto(
            id = o.getString("id"), nome = o.texto("nome"), lat = o.getDouble("lat"),
            lon = o.getDouble("lon"), raioM = o.optInt("raioM", 80), endereco = o.texto("endereco"),
            senha = o.texto("senha"), instrucoes = o.texto("instrucoes"),
            horario = o.texto("horario"), ativo = o.optBoolean("ativo", true),
        )

        fun avisoJson(a: Aviso): JSONObject =
            JSONObject().put("id", a.id).put("titulo", a.titulo).put("texto", a.texto)
                .put("fixado", a.fixado).put("criadoEm", a.criadoEm)

        // Missing fixado reads as false and missing criadoEm as 0.
        fun avisoDe(o: JSONObject): Aviso = Aviso(
            id = o.getString("id"), titulo = o.texto("titulo"), texto = o.texto("texto"),
            fixado = o.optBoolean("fixado"), criadoEm = o.optLong("criadoEm"),
        )
    }
}
