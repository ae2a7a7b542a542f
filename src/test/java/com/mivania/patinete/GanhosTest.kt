/*
 * Checks the earnings tab starting from an open shift with two battery swaps, shown as 2 × R$
 * 3,50. duasTrocasEmGanhos runs trocarBateria twice on the UI thread and then opens the Ganhos
 * tab. Values are typed in the Brazilian format with a comma, and dialogs are confirmed with
 * salvarDialogo.
 */
package com.mivania.patinete

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Ganhos: períodos, de onde veio, lançamentos, turno pago e o valor de um turno. */
@RunWith(RobolectricTestRunner::class)
class GanhosTest {
    @get:Rule(order = 0) val limpo = Limpo()
    @get:Rule(order = 1) val regra = createAndroidComposeRule<MainActivity>()

    /** Turno aberto com duas trocas, na aba Ganhos. */
    private fun duasTrocasEmGanhos(): AppViewModel {
        val vm = regra.comTurno()
        regra.runOnUiThread { vm.trocarBateria(); vm.trocarBateria() }
        regra.tocar("Ganhos")
        return vm
    }

    @Test fun lancaEApagaUmExtra() {
        val vm = duasTrocasEmGanhos()
        regra.ver("2 × R$ 3,50")
        regra.tocar("Hoje")
        regra.tocar("Extra")
        regra.trocarTexto("Valor (R$)", "12,00")
        regra.trocarTexto("Descrição", "Bônus da semana")
        regra.salvarDialogo()
        regra.ver("Bônus da semana")
        // The 7,00 from the batteries comes from two swaps at 3,50 each.
        regra.ver("R$ 19,00") // sobrou: 7,00 das baterias + 12,00
        regra.tocar("Bônus da semana")
        regra.tocar("Excluir")
        regra.waitForIdle()
        // Deleting keeps the lancamento, with excluido set and sujo marked, so it remains the
        // single entry instead of disappearing locally.
        assertTrue(vm.dados.value.lancamentos.single().run { excluido && sujo })
    }

    @Test fun turnoPagoEValorDoTurnoMudado() {
        val vm = duasTrocasEmGanhos()
        // The row shows the role and swap count. Opening it must show the paid toggle.
        regra.tocar("Charger · 2 baterias")
        regra.ver("Já recebi por este turno")
        regra.onNode(isToggleable()).performClick()
        regra.waitForIdle()
        assertTrue(vm.dados.value.turnos.single().pago)
        // The clickable node whose text contains "mudar" opens the rate dialog. At R$ 4,00 per
        // battery, two swaps total R$ 8,00, and the rate is stored on this turno's valores.
        regra.onNode(hasText("mudar", substring = true) and hasClickAction()).performClick()
        regra.trocarTexto("Por bateria trocada (R$)", "4,00")
        regra.salvarDialogo()
        regra.ver("R$ 8,00")
        assertEquals(4.0, vm.dados.value.turnos.single().valores!!.bateria, 0.0)
    }
}
