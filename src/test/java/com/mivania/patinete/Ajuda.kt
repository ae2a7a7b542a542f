package com.mivania.patinete

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.app.Application
import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows

/**
 * Ajudas dos testes. Os testes falam com o servidor de teste (stubs/servidor.js), que o Maven
 * liga antes deles; cada teste usa uma conta nova.
 */
class Limpo : ExternalResource() {
    // Os objetos únicos sobrevivem de um teste ao outro; o app de cada teste é novo.
    // A sessão e os dados gravados também podem ficar do teste anterior.
    override fun before() {
        Servidor.esquecer(); Armazem.esquecer()
        val app = ApplicationProvider.getApplicationContext<Context>()
        Servidor.de(app).sair(); Armazem.de(app).limpar(); GpsDeTeste.esquecer()
        // O aparelho já deu as permissões de GPS e câmera que o app pede.
        Shadows.shadowOf(app as Application).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CAMERA)
        // O WorkManager também é único: o de teste roda cada trabalho só quando o teste manda.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }
}

fun novoEmail() = "t${System.nanoTime()}@teste.com"

/** O último código de senha que o servidor de teste "mandou por e-mail" para esse endereço. */
fun codigoDe(email: String): String =
    File(System.getProperty("caixa")).readLines().last { it.startsWith("$email ") }.substringAfter(' ')

fun ComposeTestRule.digitar(rotulo: String, texto: String) =
    onNode(hasSetTextAction() and hasText(rotulo)).performScrollTo().performTextInput(texto)

/** Espera algum nó que case; se não vier, mostra a tela na saída antes de falhar. */
private fun ComposeTestRule.esperar(casa: SemanticsMatcher, ms: Long = 15_000) = try {
    waitUntil(ms) { onAllNodes(casa).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) { println(onRoot().printToString()); throw e }

fun ComposeTestRule.tocar(texto: String) {
    val casa = hasText(texto) and hasClickAction()
    esperar(casa)
    val no = onAllNodes(casa)[0]
    runCatching { no.performScrollTo() } // a câmera não rola
    no.performClick()
}

fun ComposeTestRule.ver(texto: String, ms: Long = 15_000) = esperar(hasText(texto, substring = true), ms)

/** Troca o texto do campo com esse rótulo. */
fun ComposeTestRule.trocarTexto(rotulo: String, texto: String) =
    onNode(hasSetTextAction() and hasText(rotulo)).performTextReplacement(texto)

/** O "Salvar" do diálogo aberto, que fica por cima da tela. */
fun ComposeTestRule.salvarDialogo() = onAllNodes(hasText("Salvar") and hasClickAction()).onLast().performClick()

/** Onde começa, na vertical, o único texto assim na tela. */
fun ComposeTestRule.topo(texto: String) = onAllNodesWithText(texto).fetchSemanticsNodes().single().positionInRoot.y

val AndroidComposeTestRule<*, MainActivity>.model: AppViewModel
    get() = ViewModelProvider(activity)[AppViewModel::class.java]

/** Conta nova, já dentro da operação do servidor de teste. */
fun AndroidComposeTestRule<*, MainActivity>.naOperacao(funcao: Funcao = Funcao.CHARGER): AppViewModel {
    val vm = model
    runBlocking {
        vm.cadastrar("Ana", novoEmail(), "senha1234")
        vm.entrarNaOperacao("K7Q2MP", "Ana", funcao)
    }
    waitForIdle()
    return vm
}

/** Conta nova na operação, com um turno aberto. */
fun AndroidComposeTestRule<*, MainActivity>.comTurno(funcao: Funcao = Funcao.CHARGER): AppViewModel =
    naOperacao(funcao).also { vm -> runOnUiThread { vm.iniciarTurno(funcao, null) }; waitForIdle() }

/** Toca o obturador da câmera: o botão mais embaixo, sem texto. */
fun ComposeTestRule.disparar() {
    waitForIdle()
    val botoes = onAllNodes(hasClickAction())
    val i = botoes.fetchSemanticsNodes().withIndex().maxBy { it.value.boundsInRoot.top }.index
    botoes[i].performClick()
}

/** Faz o WorkManager de teste rodar os trabalhos de sincronia que o app agendou. */
fun rodarTrabalhos(ctx: Context) {
    val motorista = WorkManagerTestInitHelper.getTestDriver(ctx)!!
    WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("sincronia").get()
        .filter { !it.state.isFinished }.forEach { motorista.setAllConstraintsMet(it.id) }
}

/** O botão voltar do aparelho. */
fun AndroidComposeTestRule<*, MainActivity>.voltar() {
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}
