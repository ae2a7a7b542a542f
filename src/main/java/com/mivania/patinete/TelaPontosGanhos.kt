/*
 * Three Compose screens of the scooter app that all read the view model's `dados` flow and
 * recompose whenever it changes. The bases screen lists bases with their lock codes and
 * instructions, closest first, and opens them in navigation apps. The earnings screen filters
 * shifts and loose entries to a chosen period and shows totals worked out by `Contas`. The shift
 * detail screen shows one shift and its events in time order. User actions never change `dados`
 * directly: they go back through view model calls such as `lancar`, `excluirLancamento`,
 * `marcarPago` and `mudarValoresDoTurno`, and the screens redraw when the new data arrives. Open
 * dialogs are tracked only by `remember` flags kept inside each screen.
 */
package com.mivania.patinete

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.time.LocalDate
import java.util.Locale

// ---------------- Pontos ----------------

@Composable
fun TelaPontos(model: AppViewModel) {
    // Both flows are collected as Compose state, so a new list of bases or a new position
    // recomposes the screen and reorders the cards.
    val dados by model.dados.collectAsState()
    val posicao by model.posicao.collectAsState()
    val context = LocalContext.current

    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Bases", style = Letra.titulo)

        // With no bases, the ordered list below is empty, so this banner is the only thing shown
        // under the title.
        if (dados.pontos.isEmpty()) {
            Faixa("Nenhuma base cadastrada ainda. O gerente cadastra as bases, as senhas dos armários e as instruções pelo painel; elas aparecem aqui sozinhas.")
        }

        // Mais perto de você de saída.
        Contas.pontosPorDistancia(dados.pontos, posicao).forEach { (ponto, distancia) ->
            Cartao {
                // Each pair from `pontosPorDistancia` holds a distance that can be null, and the
                // header handles that case below.
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    IconeEmCaixa(Icones.armario)
                    Column(Modifier.weight(1f)) {
                        Text(ponto.nome, fontWeight = FontWeight.Medium, fontSize = 17.sp)
                        if (ponto.endereco.isNotBlank()) {
                            Text(ponto.endereco, color = Cores.textoSuave, fontSize = 13.sp)
                        }
                    }
                    // A null distance leaves the header without a distance, and the base keeps
                    // whatever place `pontosPorDistancia` gave it.
                    if (distancia != null) {
                        Text(metros(distancia), fontWeight = FontWeight.Medium, color = Cores.marinho)
                    }
                }

                // Each optional field appears only when it is not blank, so a base with only a
                // name and address shows just the header and the two buttons.
                if (ponto.senha.isNotBlank()) Senha(ponto.senha)
                if (ponto.instrucoes.isNotBlank()) Text(ponto.instrucoes, fontSize = 14.sp)
                if (ponto.horario.isNotBlank()) LinhaValor("Horário", ponto.horario)

                // Both buttons have weight 1f, so they split the row in equal halves.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Abre a navegação no Google Maps; sem ele, cai no geo: de qualquer app de mapas.
                    BotaoSimples(
                        "Maps",
                        onClick = {
                            val uri = Uri.parse("google.navigation:q=%.6f,%.6f".format(Locale.US, ponto.lat, ponto.lon))
                            try {
                                // `setPackage` limits the intent to Google Maps. If that app is
                                // missing, `startActivity` throws and the catch falls back to a
                                // generic map intent.
                                context.startActivity(Intent(Intent.ACTION_VIEW, uri).setPackage("com.google.android.apps.maps"))
                            } catch (_: Throwable) {
                                // `Locale.US` keeps a dot as the decimal sign. In a pt-BR locale,
                                // -23.5 would become "-23,500000" and break the URI. The
                                // coordinates are repeated in `q` so that map apps drop a pin
                                // there.
                                val geo = Uri.parse("geo:%.6f,%.6f?q=%.6f,%.6f".format(Locale.US, ponto.lat, ponto.lon, ponto.lat, ponto.lon))
                                context.startActivity(Intent(Intent.ACTION_VIEW, geo))
                            }
                        },
                        modifier = Modifier.weight(1f),
                        icone = Icones.mapa
                    )
                    // An https link is used here, so Android can hand it to the Waze app or to a
                    // browser.
                    BotaoSimples(
                        "Waze",
                        onClick = {
                            val uri = Uri.parse("https://waze.com/ul?ll=%.6f,%.6f&navigate=yes".format(Locale.US, ponto.lat, ponto.lon))
                            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                        },
                        modifier = Modifier.weight(1f),
                        icone = Icones.local
                    )
                }
            }
        }
    }
}

// ---------------- Ganhos ----------------

@Composable
fun TelaGanhos(vm: AppViewModel, abrir: (Rota) -> Unit) {
    val dados by vm.dados.collectAsState()
    // Starts on the week. Because `remember` is used, a recreated activity goes back to the week.
    var periodo by remember { mutableStateOf(Contas.Periodo.SEMANA) }
    // Null means no entry dialog. A type here opens `DialogoLancamento` at the bottom of this
    // function.
    var lancando by remember { mutableStateOf<TipoLancamento?>(null) }
    // The range and the totals are worked out again on every recomposition, so they always match
    // the current `periodo` and `dados`.
    val intervalo = Contas.intervalo(periodo)
    val fin = Contas.financeiro(dados, intervalo)

    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // `TUDO` is filtered out of the choices, so this control can never set `periodo` to it.
        Escolhas(
            opcoes = Contas.Periodo.entries.filter { it != Contas.Periodo.TUDO },
            selecionado = periodo,
            rotulo = { it.rotulo },
            onSelecionar = { periodo = it }
        )

        // Bloco principal: o líquido.
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Cores.cartao)
                .border(1.dp, Cores.linha, RoundedCornerShape(16.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Rotulo("Sobrou para você")
            // The net amount is the headline number, drawn larger than the default big-number
            // style.
            Text(reais(fin.liquido), style = Letra.numeroGrande.copy(fontSize = 44.sp, lineHeight = 48.sp))
            Divisor()
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Numero("baterias", fin.baterias.toString(), Modifier.weight(1f))
                // Uses the pt-BR locale with one decimal, so 2.5 hours shows as "2,5".
                Numero("horas", "%.1f".format(Locale("pt", "BR"), fin.horas), Modifier.weight(1f))
                // Weights of 1:1:1.3 give the hourly rate about 39% of the row (1.3/3.3), leaving
                // room for a currency value.
                Numero("por hora", reais(fin.porHora), Modifier.weight(1.3f))
            }
        }

        CartaoGanhos(fin, dados)

        Cartao {
            Rotulo("Conta do período")
            LinhaValor("Ganho dos turnos", reais(fin.ganhoTarefas))
            LinhaValor("Extras", reais(fin.extras), null, Cores.ok)
            // Expenses are shown with a minus sign in front, while the stored value itself stays
            // positive.
            LinhaValor("Gastos", "− " + reais(fin.gastos), null, Cores.erro)
        }

        Cartao {
            Rotulo("Recebimento")
            // The note explains that this amount comes from shifts not yet marked as paid.
            LinhaValor("A receber", reais(fin.aReceber),
                "Turnos ainda não marcados como pagos", Cores.atencao)
            LinhaValor("Recebi no período", reais(fin.recebido), destaque = Cores.ok)
        }

        Rotulo("Lançar")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each square button only sets `lancando`. The dialog itself is drawn after the
            // `Column`, so it sits on top of the screen.
            AcaoQuadrada(Icones.menos, "Gasto", "Combustível, lanche",
                onClick = { lancando = TipoLancamento.GASTO })
            AcaoQuadrada(Icones.mais, "Extra", "Bônus, gorjeta",
                onClick = { lancando = TipoLancamento.EXTRA })
            AcaoQuadrada(Icones.dinheiro, "Recebi", "Pagamento",
                onClick = { lancando = TipoLancamento.RECEBIDO })
        }

        // Turnos do período.
        val turnos = dados.turnos
            .filter { Contas.diaDe(it.inicio) in intervalo }
            .sortedByDescending { it.inicio }
        // Shifts belong to a period by the day they start, and the list is newest first. The
        // heading appears only when at least one shift falls in the range.
        if (turnos.isNotEmpty()) Rotulo("Turnos")
        turnos.forEach { turno ->
            val resumo = Contas.resumo(dados.eventosDo(turno.id), Contas.valoresDo(turno, dados.perfil))
            // Tapping a card navigates to that shift's detail route, passing its id.
            Cartao(onClick = { abrir(Rota.DetalheTurno(turno.id)) }) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // An open shift gets the start icon and the lime color, while a closed one
                    // gets the calendar in light blue.
                    IconeEmCaixa(
                        if (turno.aberto) Icones.iniciar else Icones.calendario,
                        if (turno.aberto) Cores.limao else Cores.azulClaro
                    )
                    Column(Modifier.weight(1f)) {
                        // A shift with no end time is still open, so its end reads "agora".
                        val fim = turno.fim?.let { hora(it) } ?: "agora"
                        Text("${diaCurto(turno.inicio)} · ${hora(turno.inicio)}–$fim", fontWeight = FontWeight.Medium)
                        // The `if` is the right-hand side of `+`, so the scooter count is appended
                        // only when it is above zero.
                        Text(
                            "${turno.funcao.rotulo} · ${resumo.baterias} baterias" +
                                if (resumo.patinetes > 0) " · ${resumo.patinetes} patinetes" else "",
                            color = Cores.textoSuave, fontSize = 13.sp
                        )
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text(reais(resumo.valor), fontWeight = FontWeight.Medium)
                        // The paid flag decides both the word and its color.
                        Text(
                            if (turno.pago) "pago" else "a receber",
                            color = if (turno.pago) Cores.ok else Cores.atencao,
                            fontSize = 12.sp, fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }

        // Lançamentos soltos do período.
        val lancamentos = dados.lancamentos
            .filter { !it.excluido && it.dia in intervalo }
            .sortedByDescending { it.dia }
        // Entries marked `excluido` stay in `dados` but are hidden here. The others in the range
        // are listed by day, newest first.
        if (lancamentos.isNotEmpty()) Rotulo("Lançamentos")
        lancamentos.forEach { lanc ->
            var apagar by remember(lanc.id) { mutableStateOf(false) }
            // The delete flag above is remembered under `lanc.id`, so when the list changes, an
            // open confirmation stays with its own entry instead of with a position in the list.
            Cartao(onClick = { apagar = true }) {
                // A blank description falls back to the type label. Expenses get a minus sign and
                // the error color, and other types get the ok color. The day is shown as dd/MM, so
                // March 5 reads "05/03".
                LinhaValor(
                    lanc.descricao.ifBlank { lanc.tipo.rotulo },
                    (if (lanc.tipo == TipoLancamento.GASTO) "− " else "") + reais(lanc.valor),
                    lanc.tipo.rotulo + " · " + LocalDate.ofEpochDay(lanc.dia)
                        .let { "%02d/%02d".format(it.dayOfMonth, it.monthValue) },
                    if (lanc.tipo == TipoLancamento.GASTO) Cores.erro else Cores.ok
                )
            }
            // Confirming calls `excluirLancamento` and closes the dialog. The entry then drops out
            // of the list on the next `dados` emission if it comes back flagged `excluido`.
            if (apagar) {
                AlertDialog(
                    onDismissRequest = { apagar = false },
                    confirmButton = {
                        TextButton(onClick = { vm.excluirLancamento(lanc.id); apagar = false }) {
                            Text("Excluir")
                        }
                    },
                    dismissButton = { TextButton(onClick = { apagar = false }) { Text("Voltar") } },
                    title = { Text("Apagar este lançamento?") },
                    text = { Text((lanc.descricao.ifBlank { lanc.tipo.rotulo }) + " · " + reais(lanc.valor)) }
                )
            }
        }
    }

    // Saving passes the new entry to `vm.lancar` and clears `lancando`. That takes the dialog out
    // of the composition, so its typed fields start empty the next time it opens.
    lancando?.let { tipo ->
        DialogoLancamento(
            tipo = tipo,
            fechar = { lancando = null },
            salvar = { vm.lancar(it); lancando = null }
        )
    }
}

/**
 * Dialog that builds one `Lancamento` of the given type from a typed amount and an optional
 * description, and hands it to `salvar`.
 */
@Composable
private fun DialogoLancamento(tipo: TipoLancamento, fechar: () -> Unit, salvar: (Lancamento) -> Unit) {
    // The amount is kept as raw text and parsed again by `paraValor` on every keystroke. `v` is
    // null when the text does not parse.
    var valor by remember { mutableStateOf("") }
    var desc by remember { mutableStateOf("") }
    val v = paraValor(valor)

    // Save is enabled only when `v` is non-null and above zero, which is what `v!!` in the click
    // relies on. The entry is dated the current day, and its description is trimmed.
    AlertDialog(
        onDismissRequest = fechar,
        confirmButton = {
            TextButton(
                enabled = v != null && v > 0,
                onClick = {
                    salvar(Lancamento(dia = Contas.diaDe(agora()), tipo = tipo,
                        descricao = desc.trim(), valor = v!!))
                }
            ) { Text("Salvar") }
        },
        dismissButton = { TextButton(onClick = fechar) { Text("Cancelar") } },
        title = { Text(tipo.rotulo) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The decimal keyboard only shapes input, so the field can still hold text that
                // `paraValor` rejects, and that keeps Save disabled.
                Campo("Valor (R$)", valor, { valor = it }, keyboardType = KeyboardType.Decimal)
                Campo(
                    "Descrição", desc, { desc = it },
                    dica = when (tipo) {
                        // The `when` covers all three types without an `else`, so adding a new
                        // type will not compile until it gets a placeholder here.
                        TipoLancamento.GASTO -> "Ex.: gasolina, lanche, estacionamento"
                        TipoLancamento.EXTRA -> "Ex.: bônus da semana"
                        TipoLancamento.RECEBIDO -> "Ex.: pagamento da semana"
                    }
                )
            }
        }
    )
}

// ---------------- Detalhe do turno ----------------

@Composable
fun TelaDetalheTurno(vm: AppViewModel, turnoId: String) {
    val dados by vm.dados.collectAsState()
    // If no shift has this id, the function returns early and the screen draws nothing.
    val turno = dados.turnos.find { it.id == turnoId } ?: return
    // Events are sorted oldest first so the list below reads as a timeline, unlike the
    // newest-first lists on the earnings screen.
    val eventos = dados.eventosDo(turno.id).sortedBy { it.quando }
    val resumo = Contas.resumo(eventos, Contas.valoresDo(turno, dados.perfil))

    // Holds the id of the photo whose dialog is open, or null when none is shown.
    var fotoAberta by remember { mutableStateOf<String?>(null) }
    var mudandoValor by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Cartao {
            val fim = turno.fim?.let { hora(it) } ?: "agora"
            Text("${diaCurto(turno.inicio)} · ${hora(turno.inicio)}–$fim", style = Letra.subtitulo)
            // For an open shift, the duration is measured up to `agora()` and is only refreshed
            // when something else recomposes the screen.
            Text("${turno.funcao.rotulo} · ${duracao((turno.fim ?: agora()) - turno.inicio)}",
                color = Cores.textoSuave)
            LinhaValor("Baterias trocadas", resumo.baterias.toString())
            LinhaValor("Retiradas / devolvidas", "${resumo.retiradas} / ${resumo.devolvidas}")
            if (resumo.patinetes > 0) LinhaValor("Patinetes levados", resumo.patinetes.toString())
            if (resumo.organizacoes > 0) {
                LinhaValor("Patinetes organizados", resumo.organizacoes.toString())
            }
            LinhaValor("Ganho do turno", reais(resumo.valor), forte = true)

            // Os valores deste turno e a troca: vale só para este turno.
            val quais = resumo.valores.principal(turno.funcao)
            MudarValor("$quais · mudar", false, { mudandoValor = true })

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Já recebi por este turno", Modifier.weight(1f), fontWeight = FontWeight.Medium)
                // The switch shows `turno.pago` from `dados`. Toggling it calls `marcarPago`, and
                // the new position appears once the updated data comes back.
                Switch(
                    checked = turno.pago,
                    onCheckedChange = { vm.marcarPago(turno.id, it) },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White, checkedTrackColor = Cores.marinho,
                        uncheckedBorderColor = Cores.linha
                    )
                )
            }
        }

        if (mudandoValor) {
            // There are two ways to save. `usarPadrao` writes the profile's current values to the
            // shift, or a default `Valores()` when there is no profile. `salvar` writes the
            // custom values given by the dialog. Both change only this shift, and both close the
            // dialog.
            DialogoValores(
                titulo = "Valor deste turno",
                explicacao = "Teve promoção ou o valor foi outro neste dia? Mude aqui: vale só para este turno.",
                atual = resumo.valores,
                padrao = dados.perfil?.valoresAtuais,
                fechar = { mudandoValor = false },
                usarPadrao = {
                    vm.mudarValoresDoTurno(turno.id, dados.perfil?.valoresAtuais ?: Valores())
                    mudandoValor = false
                },
                salvar = {
                    vm.mudarValoresDoTurno(turno.id, it)
                    mudandoValor = false
                }
            )
        }

        Rotulo("Tudo o que aconteceu")
        // Only events with a `fotoId` get a click handler that opens the photo. Other events pass
        // null.
        eventos.forEach { ev ->
            Cartao(onClick = ev.fotoId?.let { { fotoAberta = it } }) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    IconeEmCaixa(ev.tipo.icone, tamanho = 36.dp)
                    Column(Modifier.weight(1f)) {
                        // The quantity is appended only when it is above one.
                        Text(ev.tipo.rotulo + if (ev.quantidade > 1) " · ${ev.quantidade}" else "",
                            fontWeight = FontWeight.Medium, fontSize = 14.sp)
                        // `listOfNotNull` drops a base that cannot be found and a blank note, so
                        // the line can be just the time.
                        Text(
                            listOfNotNull(
                                hora(ev.quando),
                                dados.ponto(ev.pontoId)?.nome,
                                ev.obs.takeIf { it.isNotBlank() }
                            ).joinToString(" · "),
                            color = Cores.textoSuave, fontSize = 12.sp
                        )
                    }
                    // The camera icon marks which events can be tapped to open a photo.
                    if (ev.fotoId != null) Icone(Icones.camera, tamanho = 20.dp, cor = Cores.marinho)
                }
            }
        }
    }

    // A foto, ampliada.
    fotoAberta?.let { fotoId ->
        val foto = dados.foto(fotoId)
        // The image is loaded once for each opened photo id, not on every recomposition. A null
        // `bmp` leads to the "no longer on this phone" message.
        val bmp = remember(fotoId) { miniatura(foto?.arquivo) }
        val context = LocalContext.current
        // The event that owns the photo supplies the caption built by `Legenda.de` for sharing.
        val ev = dados.eventos.find { it.fotoId == fotoId }
        AlertDialog(
            onDismissRequest = { fotoAberta = null },
            confirmButton = { TextButton(onClick = { fotoAberta = null }) { Text("Fechar") } },
            dismissButton = {
                if (bmp != null && ev != null) {
                    // Share appears only when both the image and its event exist. The last
                    // argument is true when `telegramInstalado` returns something non-null.
                    TextButton(onClick = {
                        Compartilhar.enviar(
                            context,
                            File(foto!!.arquivo),
                            Legenda.de(ev, dados),
                            Compartilhar.telegramInstalado(context) != null
                        )
                    }) {
                        Text("Compartilhar")
                    }
                }
            },
            text = {
                if (bmp != null) {
                    // The aspect ratio comes from the image itself, so a 1200×900 photo gets a
                    // ratio of 1.333 and a height of its width divided by 1.333.
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().aspectRatio(bmp.width.toFloat() / bmp.height),
                        contentScale = ContentScale.Fit
                    )
                } else Text("A foto já foi enviada e não está mais neste celular.")
            }
        )
    }
}
