/*
 * Drives the sign-in flows through the Compose rule and the model behind MainActivity. Each test
 * uses a fresh address from novoEmail. Some tests create the account straight through
 * regra.model.servidor and then call sair, so that the UI steps begin at the sign-in form. Fields
 * are filled and buttons pressed by their visible labels, and each step ends by expecting a text
 * on screen.
 */
package com.mivania.patinete

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Criar conta, entrar, trocar a senha com o código do e-mail e entrar na operação. */
@RunWith(RobolectricTestRunner::class)
class EntradaTest {
    @get:Rule(order = 0) val limpo = Limpo()
    @get:Rule(order = 1) val regra = createAndroidComposeRule<MainActivity>()

    @Test fun criaContaELevaParaOperacao() {
        regra.tocar("Criar minha conta")
        regra.digitar("Seu nome", "Bia")
        regra.digitar("E-mail", novoEmail())
        regra.digitar("Crie uma senha", "senha1234")
        regra.tocar("Criar conta")
        regra.ver("Entrar na operação")
        assertTrue(regra.model.logado.value)
    }

    @Test fun senhaErradaMostraOErro() {
        val email = novoEmail()
        // The account is registered through the server client, bypassing the UI, and then signed
        // out, so the credentials below are typed into the sign-in form.
        runBlocking { regra.model.servidor.cadastrar("Bia", email, "senha1234"); regra.model.servidor.sair() }
        regra.digitar("E-mail", email)
        regra.digitar("Senha", "outra1234")
        regra.tocar("Entrar")
        regra.ver("E-mail ou senha não conferem.")
        assertFalse(regra.model.logado.value)
        // After the failed attempt both fields remain. Index 1 is the second editable field, the
        // password, and performTextReplacement overwrites the wrong password instead of appending
        // to it.
        regra.onAllNodes(hasSetTextAction())[1].performTextReplacement("senha1234")
        regra.tocar("Entrar")
        regra.ver("Entrar na operação")
    }

    @Test fun trocaASenhaComOCodigo() {
        val email = novoEmail()
        runBlocking { regra.model.servidor.cadastrar("Bia", email, "senha1234"); regra.model.servidor.sair() }
        regra.tocar("Esqueci a senha")
        regra.digitar("E-mail da conta", email)
        regra.tocar("Mandar código")
        regra.ver("Código enviado para $email")
        regra.tocar("Reenviar código")
        regra.ver("Mandamos outro código.")
        // Só o último código vale; com ele a senha muda e o app entra com a senha nova.
        regra.digitar("Código do e-mail", codigoDe(email))
        regra.digitar("Senha nova", "nova12345")
        regra.tocar("Salvar senha nova")
        regra.ver("Entrar na operação")
    }

    @Test fun entraNaOperacaoPeloCodigo() {
        // Here the account comes from the model's cadastrar, and the test then goes straight to
        // the operation-code field without signing in through the UI.
        runBlocking { regra.model.cadastrar("Bia", novoEmail(), "senha1234") }
        // ZZZZZZ is expected to be rejected with the not-found message. The same field then takes
        // K7Q2MP, which must open the Centro SP operation and load its pontos.
        regra.digitar("Código da operação", "ZZZZZZ")
        regra.tocar("Entrar na operação")
        regra.ver("Código da operação não encontrado. Confira com seu gerente.")
        // Index 0 is the operation-code field, the only editable field on this screen.
        regra.onAllNodes(hasSetTextAction())[0].performTextReplacement("K7Q2MP")
        regra.tocar("Entrar na operação")
        regra.ver("Centro SP")
        assertTrue(regra.model.dados.value.pontos.isNotEmpty())
    }
}
