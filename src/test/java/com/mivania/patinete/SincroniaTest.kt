/*
 * Checks how local data meets the server. A synced history comes back after sign-out and sign-in.
 * aplicarContexto keeps the local name and email when the server sends nulls. A session ended on
 * the server sends the app back to sign-in.
 */
package com.mivania.patinete

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Aparelho novo traz o histórico; sessão encerrada no servidor leva de volta à entrada. */
@RunWith(RobolectricTestRunner::class)
class SincroniaTest {
    @get:Rule(order = 0) val limpo = Limpo()
    @get:Rule(order = 1) val regra = createAndroidComposeRule<MainActivity>()

    @Test fun aparelhoNovoTrazOsTurnosPassados() {
        val vm = regra.comTurno()
        val email = vm.servidor.email!!
        // terminarTurno(null) closes the shift after one swap. Running Sincronia directly and
        // checking that pendentes is 0 ensures everything is on the server before sair wipes the
        // device.
        regra.runOnUiThread { vm.trocarBateria(); vm.terminarTurno(null) }
        runBlocking { Sincronia.rodar(regra.activity) }
        assertEquals(0, vm.dados.value.pendentes)
        // Sair apaga tudo do aparelho, como um aparelho novo.
        regra.runOnUiThread { vm.sair() }
        regra.digitar("E-mail", email)
        regra.digitar("Senha", "senha1234")
        regra.tocar("Entrar")
        regra.tocar("Ganhos")
        // "1 baterias" and R$ 3,50 can only come from data fetched back after signing in again.
        regra.ver("Charger · 1 baterias")
        regra.ver("R$ 3,50")
    }

    @Test fun perfilComNomeEEmailNulosNoServidorGuardaOsDoAparelho() {
        val vm = regra.naOperacao()
        // The arguments are the store, a context whose perfil has null nome and email, the string
        // u1 and the session email. The nulls must not overwrite the stored "Ana" or the email.
        Sincronia.aplicarContexto(vm.armazem, JSONObject("""{"perfil":{"nome":null,"email":null}}"""), "u1", vm.servidor.email!!)
        assertEquals("Ana", vm.dados.value.perfil!!.nome)
        assertEquals(vm.servidor.email, vm.dados.value.perfil!!.email)
    }

    @Test fun sessaoEncerradaNoServidorVoltaParaAEntrada() {
        val vm = regra.naOperacao()
        // The cookie stored under sessao is posted to AUTH_URL/sign-out outside the app, so the
        // app only meets the ended session on its next server call.
        val sessao = regra.activity.getSharedPreferences("sessao", Context.MODE_PRIVATE)
        // A sessão acaba no servidor e a chave de acesso guardada vence.
        OkHttpClient().newCall(Request.Builder().url(BuildConfig.AUTH_URL + "/sign-out")
            .header("Cookie", sessao.getString("cookie", null)!!).post("{}".toRequestBody()).build()).execute().close()
        sessao.edit().remove("").commit()
        // Tapping the sync status makes the app contact the server. With the session gone, it must
        // end up signed out on the sign-in screen.
        regra.tocar("Sincronizado")
        regra.ver("Esqueci a senha")
        assertFalse(vm.logado.value)
    }
}
