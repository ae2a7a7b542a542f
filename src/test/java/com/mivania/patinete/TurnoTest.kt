/*
 * Covers the shift lifecycle against the test server. GpsDeTeste only delivers to callbacks
 * registered when dar runs, so tests wait for ouvindo before giving a fix. Background sending is
 * started with rodarTrabalhos and then awaited by polling the model or the server.
 */
package com.mivania.patinete

import android.Manifest.permission.ACCESS_FINE_LOCATION
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows

/** O turno: começar com e sem GPS, trocas e desfazer, sincronia pelo WorkManager, terminar; as bases. */
@RunWith(RobolectricTestRunner::class)
class TurnoTest {
    @get:Rule(order = 0) val limpo = Limpo()
    @get:Rule(order = 1) val regra = createAndroidComposeRule<MainActivity>()

    @Test fun turnoSemGpsComTrocasChegaAoServidorETermina() {
        val vm = regra.naOperacao()
        regra.tocar("Iniciar turno")
        // Sem leitura de GPS o app espera 10 s e começa sem posição.
        regra.ver("Trocas de bateria", 20_000)
        // Starting the shift is itself an event; with no fix, its posicao is null.
        assertNull(vm.dados.value.eventos.single().posicao)
        regra.tocar("Troquei uma bateria")
        regra.tocar("Troquei uma bateria")
        regra.tocar("Desfazer a última")
        regra.waitForIdle()
        val trocas = vm.dados.value.eventos.filter { it.tipo == TipoEvento.TROCA }
        // Undo marks the latest swap excluido instead of removing it, so the order reads false,
        // true, and both swaps stay sujo.
        assertEquals(listOf(false, true), trocas.map { it.excluido })
        assertTrue(vm.dados.value.turnos.single().sujo && trocas.all { it.sujo })
        // O trabalho em segundo plano manda tudo e limpa as marcas.
        rodarTrabalhos(regra.activity)
        regra.waitUntil(15_000) { vm.dados.value.pendentes == 0 }
        // The three rows are the shift-start event and both swaps, including the undone one.
        assertEquals(3, vm.servidor.ler("eventos?select=*").length())
        assertEquals(vm.dados.value.turnos.single().id, vm.servidor.ler("turnos?select=*").getJSONObject(0).getString("id"))
        regra.tocar("Terminar turno")
        regra.ver("Nenhum turno aberto")
        assertNotNull(vm.dados.value.turnos.single().fim)
        rodarTrabalhos(regra.activity)
        // Ending the shift sets fim locally. Only after another round of work does the server's
        // turno show a non-null fim.
        regra.waitUntil(15_000) { !vm.servidor.ler("turnos?select=*").getJSONObject(0).isNull("fim") }
    }

    @Test fun semPermissaoDeGpsOTurnoComecaSemPosicao() {
        val vm = regra.naOperacao()
        // Fine location is denied after the screen is up. Starting a shift must still succeed,
        // without a position.
        Shadows.shadowOf(regra.activity.application).denyPermissions(ACCESS_FINE_LOCATION)
        regra.tocar("Iniciar turno")
        regra.ver("Trocas de bateria")
        assertNull(vm.dados.value.eventos.single().posicao)
    }

    @Test fun gpsNaBaseMostraAPrecisaoEOTurnoGuardaAPosicao() {
        val vm = regra.naOperacao()
        regra.waitUntil(5_000) { GpsDeTeste.ouvindo() }
        GpsDeTeste.dar(-23.5504, -46.6338, 8f)
        regra.ver("GPS ±8 m")
        regra.tocar("Iniciar turno")
        // The fix is resent on every poll because starting the shift may register a new callback
        // after the first dar, and that callback would otherwise never get a reading.
        regra.waitUntil(15_000) { GpsDeTeste.dar(-23.5504, -46.6338, 8f); vm.dados.value.turnoAberto != null }
        assertEquals(-23.5504, vm.dados.value.eventos.single().posicao!!.lat, 1e-9)
    }

    @Test fun basesDaMaisPertoParaAMaisLonge() {
        regra.naOperacao()
        regra.waitUntil(5_000) { GpsDeTeste.ouvindo() }
        GpsDeTeste.dar(-23.5612, -46.6557, 10f) // na Paulista
        regra.tocar("Bases")
        regra.ver("Base Paulista")
        // With the fix on Paulista, Base Paulista must be listed above Base Sé.
        assertTrue(regra.topo("Base Paulista") < regra.topo("Base Sé"))
    }
}
