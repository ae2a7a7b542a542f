/*
 * Shows the confirmation screen after an event is recorded. It finds the event and its photo in
 * the view model's collected state and decodes a reduced preview of the photo file. It then lists
 * summary rows, the location with a map link, and a caption the user can expand. The caption from
 * Legenda.de is both shown and passed to BotoesEnviar, which chooses the share buttons based on
 * whether Telegram was found. If the event id is no longer present, the screen calls concluir once
 * and draws nothing.
 */
package com.mivania.patinete

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

/** Lê a foto do arquivo, reduzida para pré-visualização. */
fun miniatura(arquivo: String?, lado: Int = 1200): Bitmap? {
    // Returns null when no path is given or the file does not exist, so callers never reach the
    // decoder with a missing file.
    val caminho = arquivo?.let { File(it).takeIf(File::exists) }?.path ?: return null
    // With inJustDecodeBounds, decodeFile only fills outWidth and outHeight and allocates no
    // pixels. This makes the size check cheap before the real decode.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(caminho, bounds)
    var escala = 1
    // Doubles the power-of-two sample size while halving once more would still leave the longer
    // side at least lado. For example, 4000x3000 with lado 1200: 4000/2 = 2000 ≥ 1200 gives 2,
    // then 4000/4 = 1000 < 1200 stops, so the preview decodes at 2000x1500. If the bounds could
    // not be read, the sizes are -1 and the loop does not run.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (escala * 2) >= lado) escala *= 2
    // BitmapFactory returns null for data it cannot decode, so callers must handle a null preview
    // as well as a missing file.
    return BitmapFactory.decodeFile(caminho, BitmapFactory.Options().apply { inSampleSize = escala })
}

@Composable
fun BotoesEnviar(arquivo: File, legenda: String) {
    val context = LocalContext.current
    // The remember has no keys, so the Telegram check runs once while this composable stays in the
    // tree. Installing or removing Telegram during that time does not change the buttons.
    val temTelegram = remember { Compartilhar.telegramInstalado(context) != null }

    // Every branch sends the same file and caption. The only difference is the soTelegram flag.
    if (temTelegram) {
        BotaoGrande(
            texto = "Enviar no Telegram",
            onClick = { Compartilhar.enviar(context, arquivo, legenda, soTelegram = true) },
            icone = Icones.enviar,
        )
        BotaoSimples(
            texto = "Outro app",
            onClick = { Compartilhar.enviar(context, arquivo, legenda, soTelegram = false) },
            modifier = Modifier.fillMaxWidth(),
        )
    } else {
        BotaoGrande(
            texto = "Enviar para o grupo",
            onClick = { Compartilhar.enviar(context, arquivo, legenda, soTelegram = false) },
            icone = Icones.enviar,
        )
    }
}

@Composable
fun TelaPronto(vm: AppViewModel, eventoId: String, concluir: () -> Unit) {
    // Each new value emitted by dados recomposes the screen, so the lookups below always read the
    // latest list.
    val dados by vm.dados.collectAsState()
    val context = LocalContext.current

    val evento = dados.eventos.firstOrNull { it.id == eventoId }
    // LaunchedEffect(Unit) fires concluir only once. The early return skips the rest of the layout
    // for that composition.
    if (evento == null) {
        // Evento sumiu: não fica numa tela vazia.
        LaunchedEffect(Unit) { concluir() }
        return
    }

    val foto = dados.fotos.firstOrNull { it.id == evento.fotoId }
    // Keyed on the file path, so the file is decoded again only when the path changes, not on
    // every recomposition.
    val bitmap = remember(foto?.arquivo) { miniatura(foto?.arquivo) }
    val perfil = dados.perfil

    // The keys are evento and perfil, but the lambda reads all of dados. Changes to other parts of
    // dados do not rebuild the caption or the summary below.
    val legenda = remember(evento, perfil) {
        Legenda.de(evento, dados)
    }
    val resumo = remember(evento, perfil) {
        Legenda.resumo(evento, dados)
    }

    // Uses plain remember, so the caption starts collapsed and goes back to collapsed if the
    // activity is recreated.
    var verLegenda by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(Cores.okClaro),
                contentAlignment = Alignment.Center,
            ) {
                Icone(Icones.certo, tamanho = 22.dp, cor = Cores.ok)
            }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(Legenda.feito(evento), style = Letra.subtitulo)
                Text(
                    "Salvo no celular. Vai para o servidor sozinho.",
                    color = Cores.textoSuave, fontSize = 13.sp,
                )
            }
        }

        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "Foto registrada",
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(bitmap.width.toFloat() / bitmap.height)
                    .clip(RoundedCornerShape(14.dp))
                    .border(1.dp, Cores.linha, RoundedCornerShape(14.dp)),
                contentScale = ContentScale.Fit,
            )
        }

        Cartao {
            // Each summary entry is destructured into a label and a value and drawn as one row.
            resumo.forEach { (rotulo, valor) -> LinhaResumo(rotulo, valor) }

            val posicao = evento.posicao
            if (posicao != null) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable {
                            // runCatching swallows the failure when no app can open the map URI,
                            // for example an ActivityNotFoundException. In that case the tap
                            // simply does nothing.
                            runCatching {
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(Legenda.mapa(posicao)))
                                )
                            }
                        },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Local", modifier = Modifier.width(92.dp), color = Cores.textoSuave, fontSize = 14.sp)
                    Text(
                        text = if (posicao.simulada) "Localização simulada"
                        else "GPS ${precisaoTexto(posicao)}",
                        modifier = Modifier.weight(1f),
                        color = if (posicao.simulada) Cores.erro else Cores.texto,
                        fontSize = 14.sp,
                    )
                    Text(
                        "Ver no mapa", color = Cores.marinho,
                        fontSize = 13.sp, fontWeight = FontWeight.Medium,
                    )
                    Icone(
                        Icones.seta, tamanho = 14.dp, cor = Cores.marinho,
                        modificador = Modifier.padding(start = 2.dp),
                    )
                }
            } else {
                LinhaResumo("Local", "GPS indisponível")
            }

            Divisor()

            // Tapping anywhere in this row flips verLegenda, which shows or hides the caption
            // block below.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { verLegenda = !verLegenda },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Legenda que vai junto",
                    modifier = Modifier.weight(1f),
                    color = Cores.textoSuave, fontSize = 13.sp,
                )
                Text(
                    if (verLegenda) "Esconder" else "Ver texto",
                    color = Cores.marinho, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                )
            }
            if (verLegenda) {
                // SelectionContainer lets the user select and copy the caption text.
                SelectionContainer {
                    Text(
                        text = legenda,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(Cores.fundo)
                            .padding(12.dp),
                        color = Cores.textoSuave,
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                    )
                }
            }
        }

        // The buttons depend only on the photo having a path. They can still appear when the
        // preview above is null because the file is missing or could not be decoded.
        foto?.arquivo?.let { BotoesEnviar(File(it), legenda) }

        // Concluir is a plain clickable box in the subdued text color, drawn below the send
        // buttons.
        Box(
            Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClick = concluir),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "Concluir", color = Cores.textoSuave,
                fontSize = 15.sp, fontWeight = FontWeight.Medium,
            )
        }
        Spacer(Modifier.height(8.dp))
    }
}

@Composable
private fun LinhaResumo(rotulo: String, valor: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // The fixed 92.dp label width matches the "Local" row, so labels and values line up in two
        // columns.
        Text(rotulo, modifier = Modifier.width(92.dp), color = Cores.textoSuave, fontSize = 14.sp)
        Text(valor, modifier = Modifier.weight(1f), color = Cores.texto, fontSize = 14.sp)
    }
}
