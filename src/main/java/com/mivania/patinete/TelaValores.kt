/*
 * Shows and edits pay rates per battery, per scooter and per organized spot. CartaoMeusValores
 * reads them from the profile, shows them and opens DialogoValores with the current ones. The
 * dialog turns its three text fields into a new Valores and passes it back through salvar. The
 * card's gravar then saves it through the view model in a coroutine and closes the dialog only on
 * success. A header summary picks the per-scooter rate for a SCOUT with a scooter rate above zero,
 * and the per-battery rate otherwise.
 */
package com.mivania.patinete

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.util.Locale

/** Resumo curto de um Valores para cabecalho — "R$ 5,00 por bateria" ou, para o Scout,
 *  o de patinete quando ele recebe por patinete. */
fun Valores.principal(funcao: Funcao): String =
    if (funcao == Funcao.SCOUT && patinete > 0) "${reais(patinete)} por patinete" else "${reais(bateria)} por bateria"

/** Conteudo de um campo para edicao: vazio quando o valor e 0, senao o numero
 *  com pontuacao brasileira. */
private fun campo(valor: Double): String =
    if (valor == 0.0) "" else "%.2f".format(Locale("pt", "BR"), valor)

/**
 * Editor dos TRES valores — por bateria, por patinete e por vaga.
 *
 * [usarPadrao], quando dado, mostra o atalho para adotar o valor do gerente ([padrao]).
 */
@Composable
fun DialogoValores(
    titulo: String, explicacao: String, atual: Valores,
    padrao: Valores?,
    fechar: () -> Unit,
    usarPadrao: (() -> Unit)? = null,
    salvar: (Valores) -> Unit,
) {
    // remember has no key, so the fields take their text from atual only when the dialog first
    // enters composition; later changes to atual don't overwrite what is typed. For example, 5.0
    // starts as "5,00", while 0.0 starts empty.
    val bat = remember { mutableStateOf(campo(atual.bateria)) }
    val pat = remember { mutableStateOf(campo(atual.patinete)) }
    val org = remember { mutableStateOf(campo(atual.organizacao)) }
    // Campo invalido (texto nao vazio que nao e numero) desabilita o salvar.
    val novo = Valores(paraValor(bat.value) ?: 0.0, paraValor(pat.value) ?: 0.0, paraValor(org.value) ?: 0.0)
    // Blank fields count as valid and become 0.0 in novo. A non-blank field that paraValor rejects
    // makes valido false, so one bad field disables Salvar even if the other two parse.
    val valido = listOf(bat.value, pat.value, org.value).none { it.isNotBlank() && paraValor(it) == null }

    // Salvar sends novo as built on the latest recomposition, so it always matches the text shown.
    AlertDialog(
        onDismissRequest = fechar,
        confirmButton = { TextButton(onClick = { salvar(novo) }, enabled = valido) { Text("Salvar") } },
        dismissButton = { TextButton(onClick = fechar) { Text("Cancelar") } },
        title = { Text(titulo) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(explicacao, color = Cores.textoSuave, fontSize = 14.sp)
                Campo("Por bateria trocada (R$)", bat.value, { bat.value = it },
                    keyboardType = KeyboardType.Decimal)
                Campo("Por patinete levado (R$)", pat.value, { pat.value = it },
                    keyboardType = KeyboardType.Decimal)
                Campo("Por vaga organizada (R$)", org.value, { org.value = it },
                    keyboardType = KeyboardType.Decimal)
                // Atalho para adotar o padrao do gerente: so aparece quando existe valor padrao
                // e ele difere do atual.
                if (padrao != null && usarPadrao != null && padrao != atual) {
                    // The label quotes only the default's per-battery rate. usarPadrao takes no
                    // arguments, so the caller decides what to save.
                    Text(
                        "Usar o do gerente (${reais(padrao.bateria)} por bateria)",
                        Modifier.clickable { usarPadrao() }, color = Cores.marinho, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                    )
                }
            }
        },
    )
}

/** O chip de alterar um valor: texto + lapis pequeno, sem borda. [ativo] deixa lapis e texto brancos. */
@Composable
fun MudarValor(texto: String, ativo: Boolean, aoTocar: () -> Unit) {
    Row(
        Modifier.clickable { aoTocar() },
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The pencil and the text share the same ativo colour rule, so both switch to white
        // together.
        Icone(Icones.lapis, tamanho = 13.dp, cor = if (ativo) Color.White else Cores.textoSuave)
        Text(texto, color = if (ativo) Color.White else Cores.textoSuave, fontSize = 12.sp)
    }
}

/** "Quanto voce recebe" — os valores de quem usa o app, editaveis aqui. Mostra tambem
 *  o padrao do gerente como referencia, com o atalho pra igualar quando ha valor proprio. */
@Composable
fun CartaoMeusValores(
    vm: AppViewModel,
    perfil: Perfil?,
    erro: (String?) -> Unit,
) {
    // The dialog is composed only while this is true. Closing it drops its remembered fields, so
    // the next opening starts again from the current values.
    val aberto = remember { mutableStateOf(false) }
    val salvando = remember { mutableStateOf(false) }
    val escopo = rememberCoroutineScope()
    // With no profile, an empty Valores() is shown and edited.
    val meus = perfil?.valoresAtuais ?: Valores()
    val padrao: Valores? = perfil?.operacao?.valores
    // True only when the profile has its own values. It picks the explanatory text and decides
    // whether the shortcut to match the manager's default is offered.
    val proprio = perfil?.valores != null

    // Salva os valores (null = sem valor proprio) e fecha o dialogo se deu certo.
    fun gravar(v: Valores?) {
        // Clears the previous error before each attempt, so a stale message doesn't stay beside a
        // new save.
        salvando.value = true; erro(null)
        escopo.launch {
            // On failure the dialog stays open with what was typed. The error shows the exception
            // message, or a fixed fallback when the message is null.
            runCatching { vm.salvarMeusValores(v) }
                .onSuccess { aberto.value = false }
                .onFailure { erro(it.message ?: "Não deu para salvar. Confira a internet.") }
            // Runs after either outcome, so the button leaves "Salvando…" even when saving fails.
            salvando.value = false
        }
    }

    Cartao {
        Rotulo("Quanto você recebe")
        // Por bateria sempre aparece; os demais recebiveis — patinete e vaga organizada —
        // so aparecem quando > 0.
        LinhaValor("Por bateria", reais(meus.bateria))
        // Zero or negative rates for scooter and spot are hidden, while the per-battery line shows
        // even at 0.
        if (meus.patinete > 0) LinhaValor("Por patinete levado", reais(meus.patinete))
        if (meus.organizacao > 0) LinhaValor("Por vaga organizada", reais(meus.organizacao))
        Text(
            when {
                // When there is no default, the sentence still quotes reais(0.0).
                proprio -> "Você pôs o seu valor. O padrão do gerente é ${reais(padrao?.bateria ?: 0.0)} por bateria."
                padrao != null -> "Valor padrão definido pelo gerente. Se você recebe diferente, mude aqui."
                else -> "Ainda sem valor do gerente. Ponha o que você recebe."
            },
            color = Cores.textoSuave, fontSize = 13.sp,
        )
        BotaoSimples(
            if (salvando.value) "Salvando…" else "Mudar meu valor",
            { aberto.value = true },
            modifier = Modifier.fillMaxWidth(),
            icone = Icones.lapis,
        )
        Text("Vale para os próximos turnos. Promoção de um dia só? Mude no próprio turno.",
            color = Cores.textoSuave, fontSize = 12.sp)
    }

    // usarPadrao is passed only when proprio. gravar(null) then removes the user's own values and
    // the default applies again.
    if (aberto.value) DialogoValores(
        titulo = "Quanto você recebe",
        explicacao = "Esses valores entram nos seus próximos turnos. Os turnos que já passaram não mudam.",
        atual = meus,
        padrao = padrao,
        fechar = { aberto.value = false },
        // Igualar ao gerente: salva sem valor proprio e fecha.
        usarPadrao = if (proprio) ({ gravar(null) }) else null,
        salvar = { v -> gravar(v) },
    )
}
