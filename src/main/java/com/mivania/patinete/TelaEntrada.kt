/*
 * Compose screens that get a user into the app. One screen switches among sign in, account
 * creation, reset-code request and new-password entry. The other joins an operation by code, name
 * and role. Each screen keeps its form fields, messages and a busy flag in remembered state, and
 * launches server work in a coroutine scope tied to the composition. Sign-in steps go through
 * entrar, cadastrar, mandarCodigo, reenviarCodigo and salvarSenha behind one local runner. Joining
 * calls model.entrarNaOperacao, which applies the context that comes back.
 */
package com.mivania.patinete

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The fields are shared by all four modes and survive mode changes, so an e-mail typed while
 * signing in is still there for the reset request and for the code step.
 */
@Composable
fun TelaEntrada(model: AppViewModel) {
    var modo by remember { mutableStateOf(Modo.ENTRAR) }
    var nome by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var senha by remember { mutableStateOf("") }
    var codigo by remember { mutableStateOf("") }
    // erro feeds the red banner in every mode, while sucesso is shown only in CODIGO mode.
    var erro by remember { mutableStateOf<String?>(null) }
    var sucesso by remember { mutableStateOf<String?>(null) }
    // While true, the main button is disabled and shows its in-progress label.
    var ocupado by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Clears both messages before each run, so a resend hides the old success text until the
    // callback sets a new one. ocupado goes back to false after either success or failure. A
    // failure with no message shows the fixed fallback text.
    fun rodar(acao: suspend () -> Unit) {
        erro = null; sucesso = null; ocupado = true
        scope.launch {
            runCatching { acao() }.onFailure { erro = it.message ?: "Não deu certo." }
            ocupado = false
        }
    }

    Column(
        Modifier.fillMaxSize().background(Cores.fundo),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The header stays fixed; only the column below it scrolls.
        Column(
            Modifier.fillMaxWidth().statusBarsPadding().padding(start = 24.dp, top = 40.dp, end = 24.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start
        ) {
            LogoLadrilho(56.dp)
            Text(
                "Seu turno de patinetes organizado: baterias, bases, fotos e quanto você ganhou.",
                fontSize = 15.sp, lineHeight = 22.sp, color = Cores.textoSuave
            )
        }

        // imePadding pushes the form above the on-screen keyboard so the lower fields and the
        // button stay reachable.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().navigationBarsPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                when (modo) {
                    Modo.ENTRAR -> "Entrar"
                    Modo.CADASTRAR -> "Criar conta"
                    Modo.ESQUECI -> "Trocar a senha"
                    Modo.CODIGO -> "Digite o código"
                },
                style = Letra.titulo
            )

            // The text buttons that change mode also clear erro, so an error from one step is not
            // carried into another.
            when (modo) {
                Modo.ENTRAR -> {
                    Campo("E-mail", email, { email = it }, keyboardType = KeyboardType.Email)
                    Campo("Senha", senha, { senha = it }, keyboardType = KeyboardType.Password, secreto = true)
                    erro?.let { Faixa(it, "erro") }
                    // isNotBlank treats text made only of spaces as empty, so the button stays
                    // disabled for it.
                    BotaoGrande(
                        if (ocupado) "Entrando…" else "Entrar",
                        onClick = { rodar { entrar(model, email, senha) } },
                        habilitado = !ocupado && email.isNotBlank() && senha.isNotBlank()
                    )
                    TextButton(onClick = { erro = null; modo = Modo.ESQUECI }) { Text("Esqueci a senha") }

                    Spacer(Modifier.height(8.dp))
                    Text("Primeira vez aqui?", color = Cores.textoSuave)
                    BotaoSimples(
                        "Criar minha conta",
                        onClick = { erro = null; modo = Modo.CADASTRAR },
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                Modo.CADASTRAR -> {
                    Campo("Seu nome", nome, { nome = it }, dica = "Como o gerente vai te ver")
                    Campo("E-mail", email, { email = it }, keyboardType = KeyboardType.Email,
                        dica = "Use um e-mail que você abre: é por ele que você troca a senha")
                    Campo("Crie uma senha", senha, { senha = it }, keyboardType = KeyboardType.Password,
                        secreto = true, dica = "Pelo menos 8 letras ou números")
                    erro?.let { Faixa(it, "erro") }
                    // Enabled only with a non-blank name, an e-mail containing '@' and a password
                    // of at least 8 characters, matching the hint. A 7-character password such as
                    // "abc1234" keeps it disabled.
                    BotaoGrande(
                        if (ocupado) "Criando…" else "Criar conta",
                        onClick = { rodar { cadastrar(model, nome, email, senha) } },
                        habilitado = !ocupado && nome.isNotBlank() && email.contains('@') && senha.length >= 8
                    )
                    TextButton(onClick = { erro = null; modo = Modo.ENTRAR }) { Text("Já tenho conta") }
                }

                Modo.ESQUECI -> {
                    Faixa("Vamos mandar um código de 6 números para o seu e-mail. Com ele você cria uma senha nova.")
                    Campo("E-mail da conta", email, { email = it }, keyboardType = KeyboardType.Email)
                    erro?.let { Faixa(it, "erro") }
                    // mandarCodigo is given a callback that stores its text in sucesso and
                    // switches to CODIGO. The screen therefore moves on only if that callback is
                    // invoked, not just because no exception was thrown.
                    BotaoGrande(
                        if (ocupado) "Enviando…" else "Mandar código",
                        onClick = { rodar { mandarCodigo(model, email) { sucesso = it; modo = Modo.CODIGO } } },
                        habilitado = !ocupado && email.contains('@')
                    )
                    TextButton(onClick = { erro = null; modo = Modo.ENTRAR }) { Text("Voltar a entrar") }
                }

                Modo.CODIGO -> {
                    sucesso?.let { Faixa(it, "ok") }
                    // Digits are kept first and then cut to six, so pasting "12-34 56 78" yields
                    // "123456".
                    Campo("Código do e-mail", codigo, { codigo = it.filter(Char::isDigit).take(6) },
                        keyboardType = KeyboardType.NumberPassword)
                    Campo("Senha nova", senha, { senha = it }, keyboardType = KeyboardType.Password,
                        secreto = true, dica = "Pelo menos 8 letras ou números")
                    erro?.let { Faixa(it, "erro") }
                    // The code must be exactly 6 digits. senha is the same state used for sign in,
                    // so the new password field starts with whatever was typed there.
                    BotaoGrande(
                        if (ocupado) "Salvando…" else "Salvar senha nova",
                        onClick = { rodar { salvarSenha(model, email, codigo, senha) } },
                        habilitado = !ocupado && codigo.length == 6 && senha.length >= 8
                    )
                    // Resending reuses the e-mail entered in ESQUECI mode, which is still held in
                    // state, and replaces the success banner through its callback.
                    TextButton(onClick = { rodar { reenviarCodigo(model, email) { sucesso = it } } }) { Text("Reenviar código") }
                }
            }

            // Shown below the form in every mode whenever the server is not configured.
            if (!model.servidor.configurado) {
                Faixa("Versão de teste: o servidor ainda não foi ligado neste app.", "alerta")
            }
        }
    }
}

/** Joining an operation: operation code, name and role. */
@Composable
fun TelaOperacao(model: AppViewModel) {
    var codigo by remember { mutableStateOf("") }
    // Pre-filled from nomeCadastro only on first composition, because remember keeps the initial
    // value afterwards.
    var nome by remember { mutableStateOf(model.servidor.nomeCadastro) }
    // The selected role starts as CHARGER.
    var funcao by remember { mutableStateOf(Funcao.CHARGER) }
    var erro by remember { mutableStateOf<String?>(null) }
    var ocupado by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Column(
        Modifier.fillMaxSize().background(Cores.fundo),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            Modifier.fillMaxWidth().statusBarsPadding().padding(start = 24.dp, top = 24.dp, end = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Wordmark()
        }

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().navigationBarsPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Entrar na operação", style = Letra.titulo)
            Faixa(
                "Peça o código da operação para o seu gerente " +
                    "(6 letras e números, tipo K7Q2MP). É assim que você vê as bases, " +
                    "as senhas dos armários e os avisos da equipe."
            )

            Campo(
                "Código da operação",
                codigo,
                { codigo = it.uppercase().filter(Char::isLetterOrDigit).take(8) }
            )
            Campo("Seu nome", nome, { nome = it })

            Rotulo("O que você faz")
            // Offers every Funcao entry, labelled by its rotulo. The text below shows the
            // explanation for the current choice.
            Escolhas(Funcao.entries, funcao, { it.rotulo }, { funcao = it })
            Text(funcao.explicacao, fontSize = 13.sp, color = Cores.textoSuave)

            erro?.let { Faixa(it, "erro") }
            BotaoGrande(
                if (ocupado) "Entrando…" else "Entrar na operação",
                onClick = {
                    erro = null; ocupado = true
                    scope.launch {
                        // Joining calls the rpc and applies the context in one step.
                        runCatching {
                            model.entrarNaOperacao(codigo, nome, funcao)
                        }.onFailure {
                            // The exception message already holds Servidor's text. ocupado is
                            // cleared only here, so after a successful join the button stays disabled.
                            erro = it.message
                            ocupado = false
                        }
                    }
                },
                destaque = true,
                habilitado = !ocupado && codigo.length >= 4 && nome.isNotBlank()
            )
            // Going back calls model.sair rather than changing any local state.
            TextButton(onClick = { model.sair() }, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("Voltar") }
        }
    }
}
