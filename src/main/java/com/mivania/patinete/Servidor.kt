package com.mivania.patinete

import android.content.Context
import android.util.Base64
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Conversa com o servidor de dados.
 *
 *   1) e-mail e senha vão para `{auth}/sign-in/email`;
 *      a sessão volta nos cookies (`session_token`).
 *   2) com esses cookies o aparelho troca um JWT curto em `{auth}/token`.
 *   3) com o JWT consulta as tabelas em `{dados}` e envia fotos a `/api/fotos`.
 */
class Servidor private constructor(ctx: Context) {

    private val prefs = ctx.getSharedPreferences("sessao", Context.MODE_PRIVATE)
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
    private val json = "application/json".toMediaType()

    /** O endereço do servidor já está preenchido no app? */
    val configurado: Boolean
        get() = BuildConfig.AUTH_URL.isNotBlank() &&
            BuildConfig.DADOS_URL.isNotBlank()

    val logado: Boolean get() = prefs.getString("cookie", null) != null
    val userId: String? get() = prefs.getString("userId", null)
    val email: String? get() = prefs.getString("email", null)

    // ───────────────────────── login pelo e-mail e senha do servidor ─────────────────────────

    /** Entra com o e-mail e a senha. Lança erro amigável. */
    suspend fun entrar(email: String, senha: String) = io {
        val corpo = JSONObject().put("email", email.trim().lowercase()).put("password", senha)
        guardarSessao(auth("sign-in/email", corpo))
    }

    /** Cria a própria conta e já guarda a sessão. */
    suspend fun cadastrar(nome: String, email: String, senha: String) = io {
        val corpo = JSONObject()
            .put("name", nome.trim())
            .put("email", email.trim().lowercase())
            .put("password", senha)
        guardarSessao(auth("sign-up/email", corpo))
    }

    /** Manda o código de troca de senha para o e-mail. */
    suspend fun pedirCodigoSenha(email: String) = io {
        val corpo = JSONObject()
            .put("email", email.trim().lowercase())
            .put("type", "forget-password")
        auth("email-otp/send-verification-otp", corpo).close()
    }

    /** Troca a senha com o código recebido por e-mail. */
    suspend fun redefinirSenha(email: String, codigo: String, novaSenha: String) = io {
        val corpo = JSONObject()
            .put("email", email.trim().lowercase())
            .put("", codigo.trim())
            .put("password", novaSenha)
        auth("email-otp/reset-password", corpo).close()
    }

    /** Apaga a sessão deste aparelho (e, em segundo plano, no servidor). */
    fun sair() {
        val cookie = prefs.getString("cookie", null)
        prefs.edit().clear().apply()
        cookie?.let {
            // melhor esforço: não espera, não trava a saída
            Thread {
                runCatching {
                    http.newCall(
                        Request.Builder()
                            .url(BuildConfig.AUTH_URL.trimEnd('/') + "/sign-out")
                            .header("Cookie", it)
                            .header("Origin", ORIGEM)
                            .post("{}".toRequestBody(json)).build()
                    ).execute().close()
                }
            }.start()
        }
    }

    // ───────────────────────── montagem da sessão ─────────────────────────

    private fun guardarSessao(r: Response) {
        r.use {
            val cookies = r.headers("Set-Cookie").map { it.substringBefore(';') }
            val sessao = cookies.filter { it.contains("session_token") }
            if (sessao.isEmpty()) {
                throw ErroServidor("O servidor não devolveu a sessão. Tente de novo.")
            }
            val corpoTxt = r.body?.string().orEmpty().ifBlank { "{}" }
            val usuario = JSONObject(corpoTxt).optJSONObject("user")
            prefs.edit()
                .putString("cookie", sessao.joinToString("; "))
                .putString("userId", usuario?.optString(""))
                .putString("email", usuario?.optString("email"))
                .putString("nome", usuario?.optString("name"))
                .remove("").apply()
            // Se o servidor já mandou o JWT no cabeçalho set-auth-jwt, guarda
            // para não precisar buscá-lo em `{auth}/token`.
            r.header("set-auth-jwt")?.let { guardarJwt(it) }
        }
    }

    /** Nome da conta guardado no login (vazio se não houver). */
    val nomeCadastro: String get() = prefs.getString("nome", "") ?: ""

    fun jwt(): String {
        prefs.getString("", null)?.let { token ->
            if (expiraEm(token) - 60 > System.currentTimeMillis() / 1000) return token
        }
        val cookie = prefs.getString("cookie", null) ?: throw ErroServidor("Entre na sua conta de novo.", 401)
        val req = Request.Builder()
            .url(BuildConfig.AUTH_URL.trimEnd('/') + "/token")
            .header("Cookie", cookie)
            .header("Origin", ORIGEM)
            .get().build()
        http.newCall(req).execute().use { r ->
            // Só desloga se o servidor respondeu que a sessão acabou (401).
            if (r.code == 401) {
                prefs.edit().remove("cookie").apply()
                throw ErroServidor("Sua sessão acabou. Entre de novo.", 401)
            }
            if (!r.isSuccessful) {
                throw ErroServidor("Não deu para falar com o servidor (${r.code}).", r.code)
            }
            val token = r.header("set-auth-jwt")
                ?: JSONObject(r.body?.string().orEmpty()).optString("token").ifBlank { null }
                ?: throw ErroServidor("O servidor não devolveu a chave de acesso.")
            guardarJwt(token)
            return token
        }
    }

    private fun guardarJwt(t: String) { prefs.edit().putString("", t).apply() }

    private fun expiraEm(jwt: String): Long = runCatching {
        val payload = jwt.split('.')[1]
        val bin = Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        JSONObject(String(bin)).optLong("exp")
    }.getOrDefault(0)

    // ───────────────────────── chamadas baixo nível ─────────────────────────

    /** levanta o erro do servidor como mensagem humana. */
    private fun auth(caminho: String, corpo: JSONObject): Response {
        if (!configurado) throw ErroServidor("O app ainda não está ligado ao servidor.")
        val req = Request.Builder()
            .url(BuildConfig.AUTH_URL.trimEnd('/') + "/" + caminho)
            .header("Origin", ORIGEM)
            .post(corpo.toString().toRequestBody(json)).build()
        val r = try { http.newCall(req).execute() } catch (e: IOException) {
            throw ErroServidor("Sem internet agora. Tente de novo.")
        }
        if (r.isSuccessful) return r
        val txt = r.body?.string().orEmpty(); r.close()
        throw ErroServidor(traduzir(txt, r.code), r.code)
    }

    /** Chama uma função remota (RPC). `args` no formato PostgREST. */
    fun rpc(nome: String, args: JSONObject = JSONObject()): String =
        dados("rpc/$nome", "POST", args.toString().toRequestBody(json))

    /** Põe linhas em qualquer tabela (insere; se o id já existe, junta com a linha existente). */
    fun gravar(tabela: String, linhas: JSONArray) {
        if (linhas.length() == 0) return
        dados(
            "$tabela?on_conflict=id", "POST",
            linhas.toString().toRequestBody(json),
            prefer = "resolution=merge-duplicates,return=minimal"
        )
    }

    /** Lê linhas — `caminhoComFiltro` já vem com os filtros (ex.: `lojas?id=eq.X`). */
    fun ler(caminhoComFiltro: String): JSONArray =
        JSONArray(dados(caminhoComFiltro, "GET", null))

    /** Fala com o servidor de dados (PostgREST) usando o JWT da sessão. */
    private fun dados(caminho: String, metodo: String, corpo: RequestBody?, prefer: String? = null): String {
        val b = Request.Builder()
            .url(BuildConfig.DADOS_URL.trimEnd('/') + "/" + caminho)
            .header("Authorization", "Bearer ${jwt()}")
            .method(metodo, corpo)
        if (prefer != null) b.header("Prefer", prefer)
        http.newCall(b.build()).execute().use { r ->
            val txt = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw ErroServidor(traduzir(txt, r.code), r.code)
            return txt
        }
    }

    /**
     * Manda os bytes de UMA foto para o servidor de fotos.
     * Volta a "chave" devolvida pelo servidor.
     */
    fun enviarFoto(fotoId: String, bytes: ByteArray): String {
        if (BuildConfig.FOTOS_URL.isBlank()) throw ErroServidor("Envio de fotos ainda não ligado.")
        val req = Request.Builder()
            .url(BuildConfig.FOTOS_URL.trimEnd('/') + "?foto_id=$fotoId")
            .header("Authorization", "Bearer ${jwt()}")
            .post(bytes.toRequestBody("image/jpeg".toMediaType())).build()
        http.newCall(req).execute().use { r ->
            val txt = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw ErroServidor(traduzir(txt, r.code), r.code)
            return JSONObject(txt).getString("chave")
        }
    }

    private suspend fun <T> io(f: () -> T): T =
        withContext(Dispatchers.IO) { f() }

    companion object {
        val ORIGEM: String get() = BuildConfig.ORIGEM
        @Volatile private var unico: Servidor? = null
        fun de(ctx: Context): Servidor =
            unico ?: synchronized(this) { unico ?: Servidor(ctx.applicationContext).also { unico = it } }

        /** Descarta a instância única guardada. */
        internal fun esquecer() {
            unico = null
        }

        // traduz a mensagem do servidor para o usuário ver
        fun traduzir(corpo: String, status: Int): String {
            val o = runCatching { JSONObject(corpo) }.getOrNull()
            val code = o?.optString("code").orEmpty()
            val raw = o?.optString("message").orEmpty()
            return when {
                code == "INVALID_EMAIL_OR_PASSWORD" -> "E-mail ou senha não conferem."
                code.startsWith("USER_ALREADY_EXISTS") -> "Já existe uma conta com esse e-mail. Use \"Entrar\"."
                code == "PASSWORD_TOO_SHORT" -> "A senha precisa ter pelo menos 8 caracteres."
                code == "PASSWORD_TOO_LONG" -> "Senha longa demais."
                code == "INVALID_EMAIL" -> "Esse e-mail não parece certo."
                code == "INVALID_OTP" -> "Código errado. Confira o e-mail."
                code == "OTP_EXPIRED" -> "Esse código venceu. Peça outro."
                code == "TOO_MANY_ATTEMPTS" -> "Muitas tentativas. Peça um código novo."
                code == "EMAIL_NOT_VERIFIED" -> "Confirme seu e-mail antes de entrar."
                raw.contains("codigo_invalido", true) -> "Código da operação não encontrado. Confira com seu gerente."
                status == 401 -> "Sua sessão acabou. Entre de novo."
                status == 429 -> "Muitas tentativas seguidas. Espere um minuto."
                status >= 500 -> "O servidor está com problema agora. Tente daqui a pouco."
                else -> raw.ifBlank { "$status)." }
            }
        }
    }
}
