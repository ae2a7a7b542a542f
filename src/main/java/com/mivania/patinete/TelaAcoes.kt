/*
 * Compose screens for field actions: recording battery pickups or returns at a base, tidying a
 * parking spot with before and after photos, and taking a scooter away and later dropping it off.
 * Each screen reads the view model's `dados` and `posicao` flows, shows a form, then switches to
 * `TelaCamera`. After a photo is taken, a coroutine records it through `vm.registrarComFoto`
 * (fotoNoPonto, fotoOrganizar, registrarAntesEDepois, fotoDeixarPatinete) and then calls
 * `registrado` with the new event's id, or `fechar` when nothing was recorded. The
 * private `info` helper builds the watermark data that every camera screen here passes to
 * `TelaCamera`.
 */
package com.mivania.patinete

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Builds the watermark record for a photo. The title is uppercased with `Locale.ROOT` so the
 * result does not change with the device language. Operation and operator come from
 * `model.quem()`, and the timestamp is taken from `agora()` at the moment of the call.
 */
private fun info(model: AppViewModel, titulo: String, local: String, onde: Posicao?, endereco: String): MarcaDagua.Info {
    val (operacao, operador) = model.quem()
    return MarcaDagua.Info(
        titulo.uppercase(Locale.ROOT),
        local,
        operacao, operador,
        agora(), onde, endereco,
    )
}

// ── Retirada / Devolucao ligadas a uma base ──────────────

@Composable
fun TelaNoPonto(vm: AppViewModel, tipo: TipoEvento, registrado: (String) -> Unit, fechar: () -> Unit) {
    // Both values are collected as state, so any change to the stored data or the GPS fix
    // recomposes the screen.
    val dados by vm.dados.collectAsState()
    val posicao by vm.posicao.collectAsState()
    val turno = dados.turnoAberto
    // `resumo` is null when no shift is open, which also removes the "usadas" hint further down.
    val resumo = turno?.let { Contas.resumo(dados.eventosDo(it.id), Contas.valoresDo(it, dados.perfil)) }

    val retirada = tipo == TipoEvento.RETIRADA
    // Yields (base, distance) pairs, which the list below destructures, along with the base the
    // current fix falls inside, if any.
    val proximos = Contas.pontosPorDistancia(dados.pontos, posicao)
    val pontoAqui = Contas.pontoAqui(dados.pontos, posicao)

    var escolhido by remember { mutableStateOf<String?>(null) }
    // A base picked from the list wins; when that lookup gives null, the detected base is used
    // instead.
    val ponto = dados.ponto(escolhido) ?: pontoAqui

    // Computed only on first composition, so later changes to `resumo` do not overwrite what the
    // user typed. For a pickup it starts at 20. For a return it starts at the used batteries on
    // hand, but never below 1: 0 becomes 1, and 7 stays 7.
    val qtd = remember {
        mutableIntStateOf(
            if (retirada) 20 else (resumo?.usadasComVoce ?: 0).coerceAtLeast(1)
        )
    }
    var quantidade by qtd
    // While true, the whole screen is replaced by the camera; the `return` below keeps the form
    // from also being composed.
    var emCamera by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    if (emCamera) {
        // For example "Retirada · 20 baterias"; the `info` helper uppercases it later.
        val marca = (if (retirada) "Retirada" else "Devolução") + " · $quantidade baterias"
        TelaCamera(
            vm = vm,
            titulo = "Foto do armário",
            dica = "Enquadre o armário com as baterias e o nome da base, se tiver.",
            montarInfo = { gps, end -> info(vm, marca, ponto?.nome ?: "Base não cadastrada", gps, end) },
            aoCancelar = { emCamera = false },
            aoConfirmar = { bmp, gps -> fotoNoPonto(scope, ponto, vm, tipo, registrado, fechar, qtd, bmp, gps) },
        )
        return
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ChipGps(posicao)

        // Base detectada ou escolhida na lista.
        if (ponto != null) {
            // Null when there is no GPS fix, which also suppresses the distance warning.
            val dist = posicao?.let { Contas.metros(it.lat, it.lon, ponto.lat, ponto.lon) }
            Cartao {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The dot is green only when the displayed base is the one the GPS placed the
                    // user in.
                    Box(Modifier.size(7.dp).clip(RoundedCornerShape(50))
                        .background(if (pontoAqui == ponto) Cores.ok else Cores.textoClaro))
                    Rotulo(if (pontoAqui == ponto) "Você está na base" else "Base escolhida")
                }
                Text(ponto.nome, style = Letra.titulo)
                if (ponto.endereco.isNotBlank()) Text(ponto.endereco, color = Cores.textoSuave, fontSize = 13.sp)
                if (ponto.senha.isNotBlank()) Senha(ponto.senha)
                if (ponto.instrucoes.isNotBlank()) Text(ponto.instrucoes, fontSize = 14.sp, lineHeight = 20.sp, color = Cores.texto)
                if (ponto.horario.isNotBlank())
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Icone(Icones.relogio, tamanho = 14.dp, cor = Cores.textoSuave)
                        Text(ponto.horario, color = Cores.textoSuave, fontSize = 13.sp)
                    }
            }
            // The warning appears only past the base radius plus the fix's accuracy. With radius
            // 50 and accuracy 20, a distance of 80 warns and 65 does not; with no accuracy value,
            // only the radius counts.
            if (dist != null && dist > ponto.raioM + (posicao?.precisaoM ?: 0f))
                Faixa("Você está a ${metros(dist)} desta base. Pode registrar mesmo assim, mas o gerente vai ver que foi longe.", tom = "alerta")
        } else if (dados.pontos.isEmpty()) {
            // With no bases at all, the list below is also skipped, so the user goes straight to
            // the counter and photo.
            Faixa("Sua operação ainda não tem bases cadastradas. Pode registrar assim mesmo: a foto e o GPS valem como prova.", tom = "alerta")
        } else {
            Faixa("Escolha a base onde você está.")
        }

        if (dados.pontos.isNotEmpty()) {
            Rotulo(if (ponto == null) "Bases perto de você" else "É outra base?")
            // Shows at most five bases in the order `pontosPorDistancia` returns them; tapping one
            // sets `escolhido`, which overrides the detected base on the next composition.
            proximos.take(5).forEach { (p, distancia) ->
                val marcada = p.id == ponto?.id
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                        .background(Cores.cartao)
                        .border(if (marcada) 1.5.dp else 1.dp, if (marcada) Cores.marinho else Cores.linha, RoundedCornerShape(14.dp))
                        .clickable { escolhido = p.id }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    IconeEmCaixa(Icones.armario, tamanho = 36.dp)
                    Text(p.nome, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                    // The distance label is left out when the pair carries no distance.
                    distancia?.let { Text(metros(it), fontSize = 13.sp, color = Cores.textoSuave) }
                }
            }
        }

        Cartao {
            Rotulo(if (retirada) "Quantas carregadas você pegou" else "Quantas usadas você deixou")
            Contador(quantidade, { quantidade = it }, 1, 200, lista = listOf(5, 10))
            // The hint appears only for returns, and only when the shift summary shows at least
            // one used battery.
            if (!retirada && resumo != null && resumo.usadasComVoce > 0)
                Text("Pelas suas trocas, você está com ${resumo.usadasComVoce} usadas.",
                    color = Cores.textoSuave, fontSize = 13.sp)
        }

        // GPS is switched on before the camera opens, so a fix can be attached to the photo.
        BotaoGrande("Tirar foto do armário", onClick = { vm.ligarGps(); emCamera = true },
            icone = Icones.camera, sub = "A foto sai com data, hora e GPS")
    }
}

/** Senha do armario: escondida por padrao, um toque mostra ou esconde. */
@Composable
fun Senha(senha: String) {
    // Kept in local state, so the password is hidden again whenever this composable leaves the
    // composition.
    var visivel by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(Cores.azulClaro)
            .clickable { visivel = !visivel }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icone(Icones.cadeado, cor = Cores.marinho)
        Column(modifier = Modifier.weight(1f)) {
            Text("Senha do armário", fontSize = 12.sp, color = Cores.textoSuave)
            // The mask has a fixed length, so the real password length is not shown.
            Text(if (visivel) senha else "• • • • • •", style = Letra.numero,
                letterSpacing = if (visivel) 4.sp else 1.sp)
        }
        Text(if (visivel) "Esconder" else "Mostrar", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = Cores.marinho)
    }
}

// ── Organizar o estacionamento ───────────────────────────

@Composable
fun TelaOrganizar(vm: AppViewModel, registrado: (String) -> Unit, fechar: () -> Unit) {
    val posicao by vm.posicao.collectAsState()
    val qtd = remember { mutableIntStateOf(1) }
    var patinetes by qtd
    // The branches of `when (passo)` below cover `FOTO_ANTES` and `FOTO_DEPOIS`; every other step,
    // including `INICIO` and `ARRUMANDO`, falls to the form.
    var passo by remember { mutableStateOf(PassoOrganizar.INICIO) }
    // Holds the before bitmap together with its watermark info, so the after step can merge them;
    // it stays null if the user skips the before photo.
    var antes by remember { mutableStateOf<Pair<Bitmap, MarcaDagua.Info>?>(null) }
    // Set when a save starts; it turns the after-photo button into "Salvando…" and disables it.
    val enviando = remember { mutableStateOf(false) }
    var salvando by enviando
    val scope = rememberCoroutineScope()

    when (passo) {
        // Here `aoConfirmar` does nothing; `aoConfirmarCru` receives the clean bitmap and its
        // info, stores them in `antes`, and moves on to tidying. The address is passed both as
        // the place text and as the address.
        PassoOrganizar.FOTO_ANTES -> TelaCamera(
            vm = vm,
            titulo = "Foto do ANTES",
            dica = "Mostre como o estacionamento está agora, antes de mexer.",
            montarInfo = { gps, end -> info(vm, "Estacionamento · antes", end, gps, end) },
            aoCancelar = { passo = PassoOrganizar.INICIO },
            aoConfirmar = { _, _ -> },
            { bmp, inf -> antes = bmp to inf; passo = PassoOrganizar.ARRUMANDO },
        )

        // `comAntes` is null when there is no before photo, so `TelaCamera` gets no merging
        // callback.
        PassoOrganizar.FOTO_DEPOIS -> {
            // Com a foto do antes guardada, a do depois vem com a marca d'agua para juntar as duas.
            val comAntes: ((Bitmap, MarcaDagua.Info) -> Unit)? = antes?.let { (bmpAntes, infoAntes) ->
                { bmpDepois: Bitmap, infoDepois: MarcaDagua.Info ->
                    salvando = true
                    scope.launch {
                        // The two photos and their infos are joined into one JPEG.
                        registrarAntesEDepois(vm, infoDepois, registrado, fechar, bmpAntes, infoAntes, bmpDepois, qtd)
                    }
                }
            }
            TelaCamera(
                vm = vm,
                titulo = "Foto do DEPOIS",
                dica = "Mesmo ângulo da foto do antes, com os patinetes alinhados.",
                montarInfo = { gps, end -> info(vm, "Organização · depois · $patinetes patinetes", end, gps, end) },
                aoCancelar = { passo = PassoOrganizar.ARRUMANDO },
                // Single-photo path: the stamped photo is recorded on its own.
                aoConfirmar = { bmpDepois, gpsDepois ->
                    fotoOrganizar(scope, enviando, vm, registrado, fechar, qtd, bmpDepois, gpsDepois)
                },
                comAntes,
            )
        }

        else -> Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            ChipGps(posicao)

            // The start step offers either taking the before photo or skipping it; the other step
            // shows the tidying form.
            if (passo == PassoOrganizar.INICIO) {
                Faixa("Antes de mexer, tire uma foto de como está. Depois de arrumar, tire outra do mesmo ângulo: o app junta as duas numa foto só, ANTES e DEPOIS.")
                BotaoGrande("Tirar foto do ANTES", onClick = { vm.ligarGps(); passo = PassoOrganizar.FOTO_ANTES }, icone = Icones.camera, destaque = true)
                // Skipping leaves `antes` null, so the after photo is later saved on its own.
                BotaoSimples("Já arrumei, só a do depois", onClick = { passo = PassoOrganizar.ARRUMANDO }, modifier = Modifier.fillMaxWidth())
            } else {
                antes?.let {
                    Cartao {
                        Rotulo("Antes")
                        // The preview keeps the photo's shape: a 1200×1600 bitmap gives an aspect
                        // ratio of 0.75.
                        Image(bitmap = it.first.asImageBitmap(), contentDescription = "Foto do antes",
                            modifier = Modifier.fillMaxWidth().aspectRatio(it.first.width.toFloat() / it.first.height)
                                .clip(RoundedCornerShape(12.dp)))
                    }
                }
                Faixa("Agora arrume os patinetes: em pé, alinhados, sem bloquear a calçada.", tom = "ok", icone = Icones.estacionamento)
                Cartao {
                    Rotulo("Quantos patinetes você arrumou")
                    Contador(patinetes, { patinetes = it }, 1, 100, lista = listOf(5))
                }
                BotaoGrande(
                    if (salvando) "Salvando…" else "Tirar foto do DEPOIS",
                    onClick = { vm.ligarGps(); passo = PassoOrganizar.FOTO_DEPOIS },
                    destaque = true,
                    habilitado = !salvando,
                    icone = Icones.camera,
                )
            }
        }
    }
}

// ── Patinete: levar e deixar ─────────────────────────────

@Composable
fun TelaLevarPatinete(vm: AppViewModel, fechar: () -> Unit) {
    val posicao by vm.posicao.collectAsState()
    // Free text, cut to 12 characters on every change; it may stay empty.
    var numero by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ChipGps(posicao)
        Faixa("Marque aqui quando tirar o patinete do lugar. Quando deixar no lugar novo, toque em \"Deixei aqui\" na tela do turno e tire a foto.")
        Campo("Número do patinete (se quiser)", numero, { numero = it.take(12) },
            keyboardType = KeyboardType.Number, dica = "Fica no guidão ou na placa do patinete")
        // Records the pickup with the current fix and no photo, then closes; the drop-off later
        // looks this event up by its id.
        BotaoGrande("Peguei, vou levar", onClick = {
            vm.registrar(TipoEvento.PATINETE_COLETADO, posicao, patinete = numero)
            fechar()
        }, icone = Icones.patinete, destaque = true)
    }
}

/**
 * Completes a scooter move: it photographs the new spot and records the delivery against an
 * earlier pickup event.
 */
@Composable
fun TelaDeixarPatinete(vm: AppViewModel, coletaId: String, registrado: (String) -> Unit, fechar: () -> Unit) {
    val dados by vm.dados.collectAsState()
    // Null if no stored event has that id; the screen still works, just without a number or
    // distance.
    val coleta = dados.eventos.firstOrNull { it.id == coletaId }
    val scope = rememberCoroutineScope()
    TelaCamera(
        vm = vm,
        titulo = "Foto do patinete no lugar novo",
        dica = "Mostre o patinete estacionado e o lugar em volta.",
        montarInfo = { gps, end -> info(vm, "Patinete entregue${coleta?.patinete?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""}", end, gps, end) },
        aoCancelar = fechar,
        aoConfirmar = { bmp, gps -> fotoDeixarPatinete(scope, vm, coleta, coletaId, registrado, fechar, bmp, gps) },
    )
}
