/*
 * Single entry activity that draws edge to edge, with a transparent status bar and a white
 * navigation bar, both using dark icons. It then hands all of its UI to the App composable,
 * inside TemaPatinete.
 */
package com.mivania.patinete

import android.Manifest
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(
                Color.WHITE,
                Color.WHITE,
            ),
        )
        super.onCreate(savedInstanceState)
        setContent { TemaPatinete { App() } }
    }
}

/*
 * Top-level Compose UI that picks what the user sees from the view model's state. App observes
 * login state and app data, chooses between the login screen, the operation picker and the main
 * screen, and once logged in asks for location and camera permissions and starts syncing.
 * Principal keeps the selected tab and a stack of Rota sheets. The top of that stack decides what
 * fills the content area, tituloDa gives its header title, and BarraAbas draws the tabs when no
 * sheet is open.
 */

/**
 * i indexes Aba.entries to pick the starting tab, so it must be a valid index there. rota, when
 * given, is pushed as the first sheet on the stack.
 */
@Composable
fun App(model: AppViewModel = viewModel(), i: Int = 0, rota: Rota? = null) {
    // Both flows are collected as Compose state, so any change in login or data recomposes this
    // function and re-runs the choice of screen below.
    val logado by model.logado.collectAsState()
    val dados by model.dados.collectAsState()

    // Ao logar: pede permissões e inicia o loop de sincronização.
    val pedir = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { model.ligarGps() }

    // Keyed on logado, so this runs on first composition and again each time login state changes,
    // but does nothing while logged out.
    LaunchedEffect(logado) {
        if (logado) {
            // launch does not wait for the user's answer, so manterSincronizado starts right away.
            // ligarGps runs later in the result callback, whatever permissions were granted.
            pedir.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.CAMERA,
                )
            )
            model.manterSincronizado()
        }
    }

    when {
        // Order matters: login is checked first, and a missing perfil counts the same as a missing
        // operacao, so both lead to TelaOperacao.
        !logado -> TelaEntrada(model)
        dados.perfil?.operacao == null -> TelaOperacao(model)
        else -> Principal(model, dados, i, rota)
    }
}

/**
 * Shows the tab screens when the stack is empty and the top sheet otherwise. Screens open sheets
 * through empurrar and close them through voltar.
 */
@Composable
private fun Principal(model: AppViewModel, dados: Dados, i: Int, rota: Rota?) {
    // Sobrevive à troca de orientação.
    var aba by rememberSaveable { mutableStateOf(Aba.entries[i]) }
    // Pilha de navegação (suporta abrir uma folha a partir de outra).
    val pilha = remember { mutableStateListOf<Rota>().apply { if (rota != null) add(rota) } }
    val sincronizando by model.sincronizando.collectAsState()
    val empurrar: (Rota) -> Unit = { pilha.add(it) }
    // Popping an empty stack does nothing, so extra back calls are harmless.
    val voltar: () -> Unit = { if (pilha.isNotEmpty()) pilha.removeAt(pilha.lastIndex) }

    // Botão voltar do Android fecha a folha da pilha em vez de sair do app.
    BackHandler(enabled = pilha.isNotEmpty(), onBack = voltar)

    // Só a folha do topo é exibida.
    val topo = pilha.lastOrNull()
    // Substitui a folha atual pela tela de sucesso; não dá para voltar para o formulário.
    val irParaSucesso: (String) -> Unit = { eventoId -> voltar(); empurrar(Rota.Pronto(eventoId)) }
    // This sheet takes the whole screen with no header or tab bar, so the function returns before
    // building the column.
    if (topo is Rota.DeixarPatinete) {
        TelaDeixarPatinete(model, topo.coletaId, irParaSucesso, voltar)
        return
    }
    // When a sheet is open, the header gets its title and a back action. At the root, both are
    // null.
    Column(Modifier.fillMaxSize().background(Cores.fundo)) {
        // Cabeçalho (com título e voltar quando há uma folha aberta)
        Cabecalho(dados.perfil?.operacao, dados.pendentes, sincronizando, model::sincronizar,
            tela = topo?.let(::tituloDa), onBack = topo?.let { voltar })
        // Conteúdo
        Box(Modifier.weight(1f)) {
            // Only the top route is drawn. Routes lower in the stack stay in the list until voltar
            // pops them.
            when (topo) {
                is Rota.NoPonto -> TelaNoPonto(model, topo.tipo, irParaSucesso, voltar)
                Rota.Organizar -> TelaOrganizar(model, irParaSucesso, voltar)
                is Rota.Pronto -> TelaPronto(model, topo.eventoId, voltar)
                Rota.LevarPatinete -> TelaLevarPatinete(model, voltar)
                is Rota.DetalheTurno -> TelaDetalheTurno(model, topo.turnoId)
                Rota.Avisos -> TelaAvisos(model)
                Rota.ComoUsar -> TelaComoUsar()
                Rota.Conta -> TelaConta(model, voltar)
                is Rota.DeixarPatinete -> {} // tratado acima (tela cheia)
                // An empty stack falls through to the selected tab's screen. Only the tabs that
                // open sheets get empurrar.
                null -> when (aba) {
                    Aba.TURNO -> TelaTurno(model, empurrar)
                    Aba.PONTOS -> TelaPontos(model)
                    Aba.GANHOS -> TelaGanhos(model, empurrar)
                    Aba.MAIS -> TelaMais(model, empurrar)
                }
            }
        }
        // The tab bar is hidden while any sheet is open. A tap updates aba, which is saveable and
        // so survives recreation.
        if (topo == null) BarraAbas(aba, dados.avisosNovos) { aba = it }
    }
}

/**
 * Header text for each route. NoPonto is the only one that depends on its data: RETIRADA gives
 * "Retirar baterias" and any other tipo gives "Devolver baterias".
 */
private fun tituloDa(r: Rota): String = when (r) {
    is Rota.NoPonto -> if (r.tipo == TipoEvento.RETIRADA) "Retirar baterias" else "Devolver baterias"
    Rota.Organizar -> "Organizar estacionamento"
    Rota.LevarPatinete -> "Levar patinete"
    is Rota.DeixarPatinete -> "Deixar patinete"
    is Rota.DetalheTurno -> "Turno"
    Rota.Avisos -> "Avisos"
    Rota.ComoUsar -> "Como usar"
    Rota.Conta -> "Meus dados"
    is Rota.Pronto -> ""
}

/**
 * i is the count of new notices passed from Principal. Any value above zero puts a red dot on the
 * MAIS tab.
 */
@Composable
private fun BarraAbas(aba: Aba, i: Int, onAba: (Aba) -> Unit) {
    Column(Modifier.fillMaxWidth().background(Cores.cartao)) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(Cores.linha))
        Row(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceAround,
        ) {
            // One equal-weight column per Aba entry, in declaration order. The active tab is drawn
            // in navy, and the others are drawn in the light text colour.
            Aba.entries.forEach { a ->
                val ativo = a == aba
                val cor = if (ativo) Cores.marinho else Cores.textoClaro
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { onAba(a) }
                        .padding(vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Box {
                        Icone(a.icone, tamanho = 22.dp, cor = cor)
                        // The badge sits at the icon's top-right corner and carries no number,
                        // only the fact that notices exist.
                        if (a == Aba.MAIS && i > 0) {
                            Box(
                                Modifier
                                    .align(Alignment.TopEnd)
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(Cores.erro)
                            )
                        }
                    }
                    Text(a.rotulo, color = cor, fontSize = 11.sp,
                        fontWeight = if (ativo) FontWeight.Medium else FontWeight.Normal)
                    // indicador da aba ativa
                    Box(
                        Modifier
                            .size(width = 16.dp, height = 2.dp)
                            .clip(RoundedCornerShape(50))
                            .background(if (ativo) Cores.marinho else androidx.compose.ui.graphics.Color.Transparent)
                    )
                }
            }
        }
    }
}
