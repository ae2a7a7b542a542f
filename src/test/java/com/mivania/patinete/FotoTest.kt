/*
 * Exercises the photo records end to end with native graphics, so bitmaps are really encoded and
 * decoded. The CameraDeTeste shadow's takePicture writes a plain 600×800 JPEG unless
 * CameraDeTeste.foto is set, and GpsDeTeste.dar delivers a fix to every callback registered at
 * that moment. Each capture is a tap, the rule's disparar, a confirmation and the saved notice.
 * ultimo then checks the last event's type and that its stamped photo sits in a folder named
 * fotos.
 */
package com.mivania.patinete

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.annotation.GraphicsMode

/** Os registros com foto: baterias na base, organizar (antes e depois), levar e deixar patinete. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FotoTest {
    @get:Rule(order = 0) val limpo = Limpo()
    @get:Rule(order = 1) val regra = createAndroidComposeRule<MainActivity>()

    /**
     * Ends by expecting the saved notice, so the event is recorded before the caller inspects it.
     */
    private fun fotografar(botao: String) {
        regra.tocar(botao)
        regra.disparar()
        regra.tocar("Usar esta foto")
        regra.ver("Salvo no celular")
    }

    /** O último evento do turno, com a foto carimbada gravada em files/fotos. */
    private fun ultimo(vm: AppViewModel, tipo: TipoEvento): Evento {
        val e = vm.dados.value.eventos.last()
        assertEquals(tipo, e.tipo)
        // foto returns a nullable value; the !! makes an event without a stored photo fail the
        // test here.
        val foto = vm.dados.value.foto(e.fotoId)!!
        assertTrue(File(foto.arquivo).run { exists() && parentFile!!.name == "fotos" })
        return e
    }

    @Test fun retiraEDevolveBateriasNaBase() {
        val vm = regra.comTurno()
        // With this fix of -23.5504, -46.6338 at 8 m, the withdrawal is expected at point base-se
        // with a quantity of 20.
        GpsDeTeste.dar(-23.5504, -46.6338, 8f)
        regra.tocar("Retirar")
        regra.ver("Você está na base")
        fotografar("Tirar foto do armário")
        val retirada = ultimo(vm, TipoEvento.RETIRADA)
        assertEquals(20, retirada.quantidade)
        assertEquals("base-se", retirada.pontoId)
        // O carimbo leva a posição da leitura do GPS.
        assertEquals(-23.5504, vm.dados.value.foto(retirada.fotoId)!!.posicao!!.lat, 1e-9)
        regra.ver("GPS ±8 m")
        // Compartilhar: a foto e a legenda vão num ACTION_SEND pelo seletor de apps.
        regra.tocar("Enviar para o grupo")
        // nextStartedActivity takes the intent the app started: a chooser carrying the ACTION_SEND
        // in EXTRA_INTENT. The streamed URI ends in the event id plus .jpg, so the shared photo
        // file is named after its event.
        val seletor = Shadows.shadowOf(regra.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, seletor.action)
        val envio = seletor.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, envio.action)
        assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Base Sé"))
        assertTrue(envio.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.toString().endsWith("${retirada.id}.jpg"))
        regra.tocar("Concluir")
        regra.tocar("Devolver")
        fotografar("Tirar foto do armário")
        assertEquals("base-se", ultimo(vm, TipoEvento.DEVOLUCAO).pontoId)
        // Na sincronia a foto sobe e fica registrada no servidor.
        runBlocking { Sincronia.rodar(regra.activity) }
        val fotos = vm.servidor.ler("fotos?select=*")
        assertEquals(2, fotos.length())
        assertTrue(fotos.getJSONObject(0).optString("chave").isNotBlank())
    }

    @Test fun organizaComAntesEDepoisOuSoODepois() {
        // First pass: before, then after, which leaves obs empty. Second pass: the after photo
        // only, which records "sem foto do antes".
        val vm = regra.comTurno(Funcao.SCOUT)
        regra.tocar("Organizar")
        regra.tocar("Tirar foto do ANTES")
        regra.disparar()
        regra.tocar("Usar esta foto")
        fotografar("Tirar foto do DEPOIS")
        val juntas = ultimo(vm, TipoEvento.ORGANIZACAO)
        assertEquals("", juntas.obs)
        regra.tocar("Concluir")
        regra.tocar("Organizar")
        regra.tocar("Já arrumei, só a do depois")
        fotografar("Tirar foto do DEPOIS")
        assertEquals("sem foto do antes", ultimo(vm, TipoEvento.ORGANIZACAO).obs)
        // A foto do antes e depois junta as duas: é mais larga que a do depois sozinha.
        val largura = { e: Evento -> android.graphics.BitmapFactory.decodeFile(vm.dados.value.foto(e.fotoId)!!.arquivo).width }
        // Every capture is the same 600×800 scene. A combined image wider than the single after
        // photo shows that the two were joined along the width.
        assertTrue(largura(juntas) > largura(vm.dados.value.eventos.last()))
    }

    @Test fun levaEDeixaOPatinete() {
        val vm = regra.comTurno(Funcao.SCOUT)
        regra.tocar("Levar patinete")
        // The number field is optional. 4471 typed here must reappear on the delivery event.
        regra.digitar("Número do patinete (se quiser)", "4471")
        regra.tocar("Peguei, vou levar")
        val coleta = vm.dados.value.eventos.last()
        regra.ver("4471")
        fotografar("Deixei aqui")
        val entrega = ultimo(vm, TipoEvento.PATINETE_ENTREGUE)
        // origemId links the delivery back to the pickup event. Once delivered, the scooter must
        // drop out of patinetesEmTransporte.
        assertEquals(coleta.id, entrega.origemId)
        assertEquals("4471", entrega.patinete)
        assertTrue(vm.patinetesEmTransporte(vm.dados.value).isEmpty())
    }
}
