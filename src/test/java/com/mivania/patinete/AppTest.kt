/*
 * Checks under Robolectric that a fresh launch shows the sign-in screen, and that the store
 * Armazem still loads saved shifts from a JSON file whose profile is missing fields. It also
 * checks that an unparseable data file is kept aside instead of being lost.
 */
package com.mivania.patinete

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** O app abre, sem ninguém conectado, na tela de entrada. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Order 0 makes Limpo the outer rule, so its setup runs before the Compose rule launches
     * MainActivity and its teardown runs after the activity closes.
     */
    @get:Rule(order = 0) val limpo = Limpo()
    @get:Rule(order = 1) val regra = createAndroidComposeRule<MainActivity>()

    @Test fun abreNaTelaDeEntrada() {
        assertEquals("Movu Patinete", regra.activity.getString(R.string.app_name))
        for (texto in listOf("Entrar", "E-mail", "Senha")) {
            assertTrue(texto, regra.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty())
        }
    }

    /**
     * The test writes dados.json directly. Armazem.esquecer is called before each Armazem.de so
     * that the next read goes through the file just written, and the turno t1 must load even
     * though the perfil has only a nome.
     */
    @Test fun dadosGravadosNaoSePerdemPorUmPerfilRuimOuUmArquivoIlegivel() {
        val arquivo = File(regra.activity.filesDir, "dados.json")
        arquivo.writeText("""{"perfil":{"nome":"Ana"},"turnos":[{"id":"t1","inicio":1}]}""")
        Armazem.esquecer()
        assertEquals("t1", Armazem.de(regra.activity).atual.turnos.single().id)
        // This is a truncated JSON array. After the next mudar, given an identity transform, the
        // unreadable text is expected byte for byte in dados.json.ilegivel next to the data file.
        arquivo.writeText("""{"turnos":[""")
        Armazem.esquecer()
        Armazem.de(regra.activity).mudar { it }
        assertEquals("""{"turnos":[""", File(arquivo.parentFile, "dados.json.ilegivel").readText())
    }
}
