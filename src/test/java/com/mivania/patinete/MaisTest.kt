/*
 * Walks the Mais tab with a signed-in user. Tests start either from regra.comTurno, after which
 * the header reads "Ana · Charger", or from regra.naOperacao, after which two notices count as
 * new. topo values are compared to check that one text sits above another. Edits in the Meus dados
 * sheet are checked against what the server returns.
 */
package com.mivania.patinete

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A aba Mais: as folhas Como usar, Avisos e Meus dados, e sair. */
@RunWith(RobolectricTestRunner::class)
class MaisTest {
    @get:Rule(order = 0) val limpo = Limpo()
    @get:Rule(order = 1) val regra = createAndroidComposeRule<MainActivity>()

    @Test fun abreAsFolhasESaiLimpandoOAparelho() {
        val vm = regra.comTurno()
        regra.tocar("Mais")
        regra.ver("Ana · Charger")
        regra.tocar("Como usar")
        regra.ver("Trocar bateria")
        regra.voltar()
        regra.tocar("Meus dados")
        regra.ver("Quanto você recebe")
        regra.voltar()
        regra.tocar("Avisos")
        regra.ver("Chuva amanhã")
        regra.voltar()
        regra.tocar("Sair")
        regra.ver("Esqueci a senha")
        // Signing out must reset the model's data to an empty Dados, not just clear logado.
        assertFalse(vm.logado.value)
        assertEquals(Dados(), vm.dados.value)
    }

    @Test fun avisosFixadosPrimeiroEAbrirApagaABolinha() {
        val vm = regra.naOperacao()
        regra.tocar("Mais")
        regra.ver("2 novo(s)")
        regra.tocar("Avisos")
        regra.ver("Chuva amanhã")
        assertTrue(regra.topo("Senha nova na Sé") < regra.topo("Chuva amanhã"))
        // Opening Avisos clears the new count without blocking, so the test polls up to 5 s for
        // avisosNovos to reach 0 before going back and expecting "Nada novo".
        regra.waitUntil(5_000) { vm.dados.value.avisosNovos == 0 }
        regra.voltar()
        regra.ver("Nada novo")
    }

    @Test fun meusDadosGravaNomeFuncaoEValoresNoServidor() {
        val vm = regra.naOperacao()
        regra.tocar("Mais")
        regra.tocar("Meus dados")
        regra.tocar("Mudar meu valor")
        regra.trocarTexto("Por bateria trocada (R$)", "5,50")
        regra.salvarDialogo()
        // The rate dialog saves on its own, ahead of the rest of the sheet. The test waits up to
        // 10 s for the profile to hold 5.5.
        regra.waitUntil(10_000) { vm.dados.value.perfil?.valores?.bateria == 5.5 }
        regra.ver("R$ 5,50")
        regra.trocarTexto("Seu nome", "Ana Lima")
        regra.tocar("Scout")
        regra.tocar("Salvar")
        // Salvo, a folha fecha; nome, função e valor são os que o servidor devolve.
        regra.ver("Ana Lima · Scout")
        // meu_contexto is read straight from the server, so this proves the name and valor_bateria
        // reached it and are not just held locally.
        val contexto = org.json.JSONObject(vm.servidor.rpc("meu_contexto")).getJSONObject("perfil")
        assertEquals("Ana Lima", contexto.getString("nome"))
        assertEquals(5.5, contexto.getDouble("valor_bateria"), 0.0)
    }
}
