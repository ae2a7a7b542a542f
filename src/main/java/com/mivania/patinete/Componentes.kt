/*
 * The shared pieces the screens are built from, in the look of BotaoSimples: a large filled
 * button, the top header with the operation and the sync state, a text field, a white card, the
 * GPS chip, a counter, a divider, a row of choices, a coloured notice, an icon in a tinted box, a
 * label/value line, a small figure with its label, a small caps-style label and a square action.
 * Colours come from Cores and text styles from Letra.
 */
package com.mivania.patinete

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Botão cheio da ação principal: marinho com texto branco; [destaque] o pinta de limão. */
@Composable
fun BotaoGrande(
    texto: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    habilitado: Boolean = true,
    icone: ImageVector? = null,
    destaque: Boolean = false,
    sub: String? = null,
    altura: Dp = 56.dp,
) {
    // Navy with white, or lime with navy: both pairs keep the text readable. Disabled, it greys
    // out and ignores clicks.
    Button(
        onClick = onClick,
        enabled = habilitado,
        shape = MaterialTheme.shapes.medium,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (destaque) Cores.limao else Cores.marinho,
            contentColor = if (destaque) Cores.marinho else Color.White,
            disabledContainerColor = Cores.linha, disabledContentColor = Cores.textoSuave,
        ),
        modifier = modifier.fillMaxWidth().heightIn(min = altura),
    ) {
        // The icon takes the button's content colour, so it dims with the text when disabled.
        if (icone != null) {
            Icone(icone, tamanho = 20.dp)
            Spacer(Modifier.width(10.dp))
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(texto, fontWeight = FontWeight.Medium, fontSize = 16.sp)
            if (sub != null) Text(sub, fontSize = 12.sp)
        }
    }
}

/**
 * Topo do app: a marca com o selo da operação, ou o título da folha aberta com o voltar; à
 * direita, os registros pendentes e o toque para sincronizar.
 */
@Composable
fun Cabecalho(
    operacao: Operacao?,
    pendentes: Int,
    sincronizando: Boolean,
    sincronizar: () -> Unit,
    tela: String? = null,
    onBack: (() -> Unit)? = null,
) {
    Column(Modifier.fillMaxWidth().background(Cores.cartao)) {
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (onBack != null) {
                Box(
                    Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onBack),
                    contentAlignment = Alignment.Center,
                ) { Icone(Icones.voltar, cor = Cores.marinho) }
                Text(tela.orEmpty(), style = Letra.subtitulo, modifier = Modifier.weight(1f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            } else {
                Column(Modifier.weight(1f).padding(start = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    LogoLetras(altura = 22.dp)
                    SeloOperacao(operacao)
                }
            }
            // A tap syncs now; while a sync runs the chip says so and ignores taps.
            Row(
                Modifier.clip(RoundedCornerShape(50))
                    .background(if (pendentes > 0) Cores.atencaoClara else Cores.okClaro)
                    .clickable(enabled = !sincronizando, onClick = sincronizar)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icone(if (pendentes > 0) Icones.nuvemPendente else Icones.nuvem, tamanho = 18.dp,
                    cor = if (pendentes > 0) Cores.atencao else Cores.ok)
                Text(
                    when {
                        sincronizando -> "Sincronizando…"
                        pendentes == 1 -> "1 pendente"
                        pendentes > 1 -> "$pendentes pendentes"
                        else -> "Sincronizado"
                    },
                    color = Cores.texto, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                )
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Cores.linha))
    }
}

/** Campo de texto com rótulo; [secreto] esconde o que é digitado e [dica] fica embaixo. */
@Composable
fun Campo(
    rotulo: String,
    valor: String,
    aoMudar: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    secreto: Boolean = false,
    dica: String? = null,
) {
    OutlinedTextField(
        value = valor,
        onValueChange = aoMudar,
        label = { Text(rotulo) },
        supportingText = dica?.let { { Text(it) } },
        singleLine = true,
        visualTransformation = if (secreto) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = MaterialTheme.shapes.small,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Cores.marinho, unfocusedBorderColor = Cores.linha,
            focusedLabelColor = Cores.marinho, cursorColor = Cores.marinho,
        ),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Cartão branco de borda fina; com [onClick], o cartão inteiro é tocável. */
@Composable
fun Cartao(onClick: (() -> Unit)? = null, conteudo: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Cores.cartao)
            .border(1.dp, Cores.linha, RoundedCornerShape(16.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = conteudo,
    )
}

/** Chip do GPS: a precisão da posição atual, ou "Sem GPS"; [escuro] para cima da câmera. */
@Composable
fun ChipGps(posicao: Posicao?, escuro: Boolean = false) {
    Row(
        Modifier.clip(RoundedCornerShape(50))
            .background(if (escuro) Color.Black.copy(alpha = 0.55f) else Cores.cartao)
            .border(1.dp, if (escuro) Color.Transparent else Cores.linha, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(if (posicao != null) Cores.ok else Cores.erro))
        Text(
            if (posicao != null) "GPS ${precisaoTexto(posicao)}" else "Sem GPS",
            color = if (escuro) Color.White else Cores.texto, fontSize = 12.sp, fontWeight = FontWeight.Medium,
        )
    }
}

/** Menos / número / mais, entre [min] e [max]; [lista] dá atalhos que põem o número direto. */
@Composable
fun Contador(valor: Int, aoMudar: (Int) -> Unit, min: Int, max: Int, lista: List<Int> = emptyList()) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            BotaoRedondo(Icones.menos, valor > min) { aoMudar(valor - 1) }
            Text(valor.toString(), style = Letra.numeroGrande, modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center)
            BotaoRedondo(Icones.mais, valor < max) { aoMudar(valor + 1) }
        }
        if (lista.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            lista.forEach { n ->
                Box(
                    Modifier.clip(RoundedCornerShape(50))
                        .background(if (n == valor) Cores.marinho else Cores.azulClaro)
                        .clickable { aoMudar(n.coerceIn(min, max)) }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                ) {
                    Text(n.toString(), color = if (n == valor) Color.White else Cores.marinho,
                        fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}

/** Botão redondo do Contador. */
@Composable
private fun BotaoRedondo(icone: ImageVector, habilitado: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(52.dp).clip(CircleShape)
            .background(if (habilitado) Cores.azulClaro else Cores.fundo)
            .clickable(enabled = habilitado, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icone(icone, cor = if (habilitado) Cores.marinho else Cores.textoClaro) }
}

@Composable
fun Divisor() = HorizontalDivider(thickness = 1.dp, color = Cores.linha)

/** Uma escolha entre poucas opções, lado a lado; a escolhida fica marinho. */
@Composable
fun <T> Escolhas(opcoes: List<T>, selecionado: T, rotulo: (T) -> String, onSelecionar: (T) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Cores.azulClaro).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        opcoes.forEach { opcao ->
            val marcada = opcao == selecionado
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(9.dp))
                    .background(if (marcada) Cores.marinho else Color.Transparent)
                    .selectable(selected = marcada, role = Role.Tab) { onSelecionar(opcao) }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(rotulo(opcao), color = if (marcada) Color.White else Cores.textoSuave, fontSize = 14.sp,
                    fontWeight = if (marcada) FontWeight.Medium else FontWeight.Normal, maxLines = 1)
            }
        }
    }
}

/** Faixa de aviso; [tom] "info" (padrão), "ok", "alerta" ou "erro" dá a cor e o ícone. */
@Composable
fun Faixa(texto: String, tom: String = "info", icone: ImageVector? = null) {
    val (fundo, cor) = when (tom) {
        "erro" -> Cores.erroClaro to Cores.erro
        "alerta" -> Cores.atencaoClara to Cores.atencao
        "ok" -> Cores.okClaro to Cores.ok
        else -> Cores.azulClaro to Cores.marinho
    }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(fundo).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icone(icone ?: when (tom) {
            "erro", "alerta" -> Icones.alerta
            "ok" -> Icones.certo
            else -> Icones.ajuda
        }, tamanho = 20.dp, cor = cor)
        // The text stays in the dark text colour so it reads on every tint.
        Text(texto, color = Cores.texto, fontSize = 14.sp, lineHeight = 20.sp, modifier = Modifier.weight(1f))
    }
}

/** Ícone marinho num quadrado arredondado de [fundo]. */
@Composable
fun IconeEmCaixa(icone: ImageVector, fundo: Color = Cores.azulClaro, tamanho: Dp = 44.dp) {
    Box(
        Modifier.size(tamanho).clip(RoundedCornerShape(tamanho * 0.3f)).background(fundo),
        contentAlignment = Alignment.Center,
    ) { Icone(icone, tamanho = tamanho * 0.5f, cor = Cores.marinho) }
}

/** Rótulo à esquerda, valor à direita; [detalhe] embaixo do rótulo, [destaque] pinta o valor. */
@Composable
fun LinhaValor(
    rotulo: String,
    valor: String,
    detalhe: String? = null,
    destaque: Color? = null,
    forte: Boolean = false,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Column(Modifier.weight(1f)) {
            Text(rotulo, color = if (forte) Cores.texto else Cores.textoSuave, fontSize = 14.sp,
                fontWeight = if (forte) FontWeight.Medium else FontWeight.Normal)
            if (detalhe != null) Text(detalhe, color = Cores.textoSuave, fontSize = 12.sp)
        }
        Text(valor, color = destaque ?: Cores.texto, fontSize = if (forte) 17.sp else 14.sp,
            fontWeight = FontWeight.Medium)
    }
}

/** Número em destaque com o rótulo embaixo. */
@Composable
fun Numero(rotulo: String, valor: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(valor, style = Letra.numero, maxLines = 1)
        Text(rotulo, color = Cores.textoSuave, fontSize = 12.sp)
    }
}

/** Rótulo miúdo de seção. */
@Composable
fun Rotulo(texto: String) =
    Text(texto, style = MaterialTheme.typography.labelMedium, color = Cores.textoSuave, letterSpacing = 0.6.sp)

/** Ação quadrada de uma fileira: ícone, título e uma linha de exemplo; divide a largura. */
@Composable
fun RowScope.AcaoQuadrada(icone: ImageVector, titulo: String, sub: String, onClick: () -> Unit) {
    Column(
        Modifier.weight(1f)
            .clip(RoundedCornerShape(16.dp))
            .background(Cores.cartao)
            .border(1.dp, Cores.linha, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        IconeEmCaixa(icone, tamanho = 36.dp)
        Text(titulo, color = Cores.texto, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Text(sub, color = Cores.textoSuave, fontSize = 11.sp, lineHeight = 14.sp)
    }
}
