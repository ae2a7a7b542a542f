/*
 * Connects the screens to the local store and the server. Most actions change the local data
 * through armazem.mudar, mark the record pendente and call mudou to schedule Sincronia, which
 * sends it later. Profile and operation actions instead call servidor.rpc and pass the returned
 * context to Sincronia.aplicarContexto. The screens read state from StateFlows: dados from the
 * store, posicao from the GPS job, and logado, sincronizando and erroSincronia. Events are
 * recorded only while a turno is open, so iniciarTurno stores the turno before it records
 * INICIO_TURNO.
 */
package com.mivania.patinete

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Ponte entre as telas e o armazém. Cada ação vira uma mudança local, e a
 * Sincronia é agendada para levar a mudança ao servidor.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val ctx = app.applicationContext
    val armazem = Armazem.de(ctx)
    val servidor = Servidor.de(ctx)

    /** Estado único do app. A tela colhe daqui e renderiza. */
    val dados: StateFlow<Dados> = armazem.dados

    /** Posição ao vivo, enquanto o GPS estiver ligado (ligar/desligar). */
    private val _posicao = MutableStateFlow<Posicao?>(null)
    val posicao: StateFlow<Posicao?> = _posicao

    /**
     * Starts from the server's session state when the ViewModel is created. After that, only
     * depoisDoLogin, sair and sincronizar change it.
     */
    private val _logado = MutableStateFlow(servidor.logado)
    val logado: StateFlow<Boolean> = _logado

    // ─── GPS ─────────────────────────────────────────────────────────────────

    private var gps: Job? = null

    /** Liga o GPS, se houver permissão, e publica cada posição em `posicao`. */
    fun ligarGps() {
        // Stops a second collector from starting. A cancelled or finished job is not active, so
        // GPS can be turned on again.
        if (gps?.isActive == true) return
        // Without permission it returns without a message, and posicao keeps its last value.
        if (!Localizador.temPermissao(ctx)) return
        gps = viewModelScope.launch {
            Localizador.aoVivo(ctx).collect { _posicao.value = it }
        }
    }

    fun desligarGps() {
        // _posicao is not cleared, so registrar's default onde still uses the last known position
        // after GPS is turned off.
        gps?.cancel()
        gps = null
    }

    // ─── Sessão ──────────────────────────────────────────────────────────────

    suspend fun entrar(email: String, senha: String) {
        // If login throws, depoisDoLogin never runs, logado stays false and the exception reaches
        // the caller.
        servidor.entrar(email, senha)
        depoisDoLogin()
    }

    suspend fun cadastrar(nome: String, email: String, senha: String) {
        servidor.cadastrar(nome, email, senha)
        depoisDoLogin()
    }

    private suspend fun depoisDoLogin() {
        // logado is set before the sync so the UI can move on. runCatching discards any sync
        // failure.
        _logado.value = true
        // Sincroniza logo após o login; uma falha aqui não impede a entrada.
        withContext(Dispatchers.IO) {
            runCatching { Sincronia.rodar(ctx) }
        }
    }

    /**
     * Entra na operação / atualiza perfil / edita os valores.
     *
     * As três recebem do servidor um contexto, que passa pela mesma
     * Sincronia.aplicarContexto.
     */
    suspend fun entrarNaOperacao(codigo: String, nome: String, funcao: Funcao) {
        // rpc and JSON parsing run on IO. If rpc or parsing throws, the exception reaches the
        // caller and the store is left unchanged.
        withContext(Dispatchers.IO) {
            val corpo = JSONObject()
                .put("codigo", codigo)
                .put("nome", nome)
                .put("funcao", funcao.name)

            val resposta = servidor.rpc("entrar_operacao", corpo)
            // A missing userId or email is passed as an empty string.
            Sincronia.aplicarContexto(
                armazem, JSONObject(resposta), servidor.userId.orEmpty(), servidor.email.orEmpty()
            )
        }
    }

    suspend fun atualizarPerfil(nome: String, funcao: Funcao) {
        withContext(Dispatchers.IO) {
            val corpo = JSONObject().put("nome", nome).put("funcao", funcao.name)

            val resposta = servidor.rpc("atualizar_perfil", corpo)
            Sincronia.aplicarContexto(
                armazem, JSONObject(resposta), servidor.userId.orEmpty(), servidor.email.orEmpty()
            )
        }
    }

    /** Manda os valores inteiros (ausentes vão como nulo) e aplica o contexto que volta. */
    suspend fun salvarMeusValores(v: Valores?) {
        withContext(Dispatchers.IO) {
            // A null v sends all three keys as JSON null, so the server always receives the full
            // set of values.
            val corpo = JSONObject()
                .put("bateria", v?.bateria ?: JSONObject.NULL)
                .put("patinete", v?.patinete ?: JSONObject.NULL)
                .put("organizacao", v?.organizacao ?: JSONObject.NULL)

            val resposta = servidor.rpc("meus_valores", corpo)
            Sincronia.aplicarContexto(
                armazem, JSONObject(resposta), servidor.userId.orEmpty(), servidor.email.orEmpty()
            )
        }
    }

    /** Troca os valores daquele turno e marca o turno como pendente de envio. */
    fun mudarValoresDoTurno(turnoId: String, v: Valores) {
        // Only the turno whose id matches changes. An unknown id leaves the list as it was, but
        // mudou still schedules a sync.
        armazem.mudar { d ->
            d.copy(turnos = d.turnos.map {
                if (it.id == turnoId) it.copy(valores = v, atualizado = agora(), sujo = true)
                else it
            })
        }
        mudou()
    }

    fun sair() {
        // The server session ends first, then local data is cleared, and only then does the UI see
        // logado false.
        servidor.sair()
        armazem.limpar()
        _logado.value = false
    }

    /** Sobe o que está parado e expõe a mensagem de falha, se houver. */
    fun sincronizar() {
        // If a sync is already running, the call does nothing.
        if (_sincronizando.value) return
        viewModelScope.launch {
            _sincronizando.value = true
            // Each run replaces the previous error: null on success, otherwise the exception
            // message or "Falhou".
            _erroSincronia.value = try {
                Sincronia.rodar(ctx)
                null
            } catch (e: Throwable) {
                e.message ?: "Falhou"
            }
            // Se a sessão caiu durante a sincronia, volta ao login.
            if (!servidor.logado) _logado.value = false
            _sincronizando.value = false
        }
    }

    /**
     * Although declared below sincronizar, this is initialised when the object is built, before
     * any method can run.
     */
    private val _sincronizando = MutableStateFlow(false)
    val sincronizando: StateFlow<Boolean> = _sincronizando

    private val _erroSincronia = MutableStateFlow<String?>(null)
    val erroSincronia: StateFlow<String?> = _erroSincronia

    /** Sincroniza a cada dois minutos até o Job ser cancelado. */
    fun manterSincronizado(): Job = viewModelScope.launch {
        // sincronizar only launches a job, so the delay counts from the launch, not from the end
        // of the sync. If a sync takes three minutes, the tick at two minutes finds sincronizando
        // true and is skipped.
        while (true) {
            sincronizar()
            delay(120_000L)
        }
    }

    /** Agenda o envio das mudanças locais. */
    private fun mudou() {
        // Every local change that must reach the server ends here.
        Sincronia.agendar(ctx)
    }

    // ─── Turno ───────────────────────────────────────────────────────────────

    fun iniciarTurno(funcao: Funcao, onde: Posicao?) {
        // Only one turno can be open. A second call is ignored and nothing is recorded.
        if (dados.value.turnoAberto != null) return
        // The turno takes the profile's valoresAtuais as they are at the start.
        val turno = Turno(
            funcao = funcao,
            inicio = agora(),
            valores = dados.value.perfil?.valoresAtuais
        )
        // The new turno goes at the top of the list. It must be stored before registrar, which
        // looks up the open turno and calls mudou.
        armazem.mudar { it.copy(turnos = listOf(turno) + it.turnos) }
        registrar(TipoEvento.INICIO_TURNO, onde, 0)
    }

    /** Encerra o turno aberto. Não apaga nada: fica no histórico com a hora final. */
    fun terminarTurno(onde: Posicao?) {
        val atual = dados.value.turnoAberto ?: return
        // registrar needs an open turno, so the closing event is written before fim is set.
        registrar(TipoEvento.FIM_TURNO, onde, 0)
        armazem.mudar { d ->
            d.copy(turnos = d.turnos.map {
                if (it.id == atual.id) it.copy(fim = agora(), atualizado = agora(), sujo = true)
                else it
            })
        }
        mudou()
    }

    // ─── Eventos ─────────────────────────────────────────────────────────────

    /**
     * Registra um evento no turno aberto.
     * Devolve o id do evento, ou null se não houver turno aberto.
     */
    fun registrar(
        tipo: TipoEvento,
        onde: Posicao? = _posicao.value,
        quantidade: Int = 1,
        pontoId: String? = null,
        patinete: String = "",
        fotoId: String? = null,
        obs: String = "",
        origemId: String? = null,
        id: String = novoId()
    ): String? {
        // With no open turno, nothing is stored and no sync is scheduled.
        val turno = dados.value.turnoAberto ?: return null // não bateu ponto, não registra nada
        // patinete is trimmed, but obs is stored as given.
        val evento = Evento(
            id = id,
            turnoId = turno.id,
            tipo = tipo,
            posicao = onde,
            pontoId = pontoId,
            quantidade = quantidade,
            patinete = patinete.trim(),
            fotoId = fotoId,
            obs = obs,
            origemId = origemId
        )
        armazem.mudar { it.copy(eventos = it.eventos + evento) }
        mudou()
        return evento.id
    }

    /** Atalho: trocou uma bateria. */
    fun trocarBateria(): String? = registrar(TipoEvento.TROCA)

    /** Desfaz o último evento de um tipo no turno aberto. */
    fun desfazerUltimo(tipo: TipoEvento) {
        val turno = dados.value.turnoAberto ?: return
        // The last match in eventosDo order wins. If no event of that type exists, nothing
        // happens.
        val ultimo = dados.value.eventosDo(turno.id).lastOrNull { it.tipo == tipo } ?: return
        excluirEvento(ultimo.id)
    }

    /**
     * Exclusão lógica: o evento fica marcado como excluído e pendente de envio.
     * A foto do evento não é tocada.
     */
    fun excluirEvento(id: String) {
        // An unknown id changes nothing, but a sync is still scheduled.
        armazem.mudar { d ->
            d.copy(eventos = d.eventos.map {
                if (it.id == id) it.copy(excluido = true, atualizado = agora(), sujo = true) else it
            })
        }
        mudou()
    }

    /** Patinetes coletados no turno aberto que ainda não foram entregues. */
    fun patinetesEmTransporte(d: Dados = dados.value): List<Evento> {
        val turno = d.turnoAberto ?: return emptyList()
        val doTurno = d.eventosDo(turno.id)
        // For example, coletas A and B plus one entrega with origemId A give [B]. An entrega
        // without origemId closes nothing.
        val largados = doTurno.filter { it.tipo == TipoEvento.PATINETE_ENTREGUE }
        // Cada entrega fecha a coleta apontada por origemId.
        val fechados = largados.mapNotNull { it.origemId }.toSet()
        return doTurno.filter { it.tipo == TipoEvento.PATINETE_COLETADO && it.id !in fechados }
    }

    /**
     * Registra um evento COM foto: grava a foto com marca d'água na pasta de
     * fotos, guarda o registro da foto e registra o evento com o mesmo id.
     *
     * Devolve o id do evento.
     */
    suspend fun registrarComFoto(
        tipo: TipoEvento,
        foto: Bitmap,
        onde: Posicao?,
        quantidade: Int,
        pontoId: String? = null,
        patinete: String = "",
        obs: String = "",
        origemId: String? = null
    ): String? = withContext(Dispatchers.IO) {
        // The same id names the JPEG file and the event, which ties the photo to its event.
        val eventoId = novoId()
        val arquivo = File(armazem.pastaFotos(), "$eventoId.jpg")

        val f = Foto(eventoId = eventoId, arquivo = arquivo.absolutePath, quando = agora(), posicao = onde)
        // The file is written before anything is stored. If saving throws, neither the Foto nor
        // the event is recorded.
        MarcaDagua.salvar(foto, File(f.arquivo))
        // This change does not call mudou itself. The registrar call below schedules the sync.
        armazem.mudar { it.copy(fotos = it.fotos + f) }

        // id = eventoId makes registrar use the photo's id instead of creating a new one.
        registrar(tipo, onde, quantidade, pontoId, patinete, f.id, obs, origemId, id = eventoId)
    }

    /** Marca um turno como pago (ou volta atrás). */
    fun marcarPago(turnoId: String, pago: Boolean) {
        armazem.mudar { d ->
            d.copy(turnos = d.turnos.map {
                if (it.id == turnoId) it.copy(pago = pago, atualizado = agora(), sujo = true) else it
            })
        }
        mudou()
    }

    /** Acrescenta um lançamento no topo da lista. */
    fun lancar(l: Lancamento) {
        // New entries go first, the same as new turnos.
        armazem.mudar { it.copy(lancamentos = listOf(l) + it.lancamentos) }
        mudou()
    }

    /** Estorno lógico: o lançamento fica marcado como excluído, com a hora do estorno. */
    fun excluirLancamento(id: String) {
        armazem.mudar { d ->
            d.copy(lancamentos = d.lancamentos.map {
                if (it.id == id) it.copy(excluido = true, atualizado = agora(), sujo = true) else it
            })
        }
        mudou()
    }

    fun marcarAvisosLidos() {
        // Every current aviso id is added. This does not call mudou, so no sync is scheduled for
        // it.
        armazem.mudar { it.copy(avisosLidos = it.avisosLidos + it.avisos.map { a -> a.id }) }
    }

    /**
     * Quem está usando o app: "Nome · Função" e "Operação · Cidade".
     */
    fun quem(): Pair<String, String> {
        val perfil = dados.value.perfil
        val turnoAberto = dados.value.turnoAberto

        // Nome do perfil; se vazio, o do cadastro; se também vazio, some.
        val nome = perfil?.nome.takeIf { !it.isNullOrBlank() }
            ?: servidor.nomeCadastro.takeIf { !it.isNullOrBlank() }
        // A função do turno aberto tem precedência sobre a do perfil.
        val funcao = (turnoAberto?.funcao ?: perfil?.funcao)?.rotulo

        // Só as partes que existem entram no texto.
        val pessoa = listOfNotNull(nome, funcao).joinToString(" · ")
        // Without a profile, operacao is "". With a blank cidade it is just the operation name.
        // For example, if nome is blank, nomeCadastro is null and a turno is open, pessoa is only
        // that turno's rotulo.
        val operacao = perfil?.operacao?.let { o ->
            listOf(o.nome, o.cidade).filter { it.isNotBlank() }.joinToString(" · ")
        }.orEmpty()

        return pessoa to operacao
    }
}
