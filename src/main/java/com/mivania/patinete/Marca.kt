/*
 * Holds the brand name as a compile-time constant.
 */
package com.mivania.patinete

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Nome da marca. */
object Marca {
    const val NOME = "Movu Patinete"
}

/*
 * Draws the brand marks in Compose: the letters image at a fixed height, the same image on a
 * rounded white tile, a two-style text wordmark, and a small badge for an operation. The tile
 * derives its corner radius and inner padding from its side, so changing one size keeps
 * proportions. The badge draws nothing when no operation is given.
 */
// ============================================================
// LOGOTIPOS
// ============================================================

/** Letras da marca (logo_letras) com altura fixa. */
@Composable
fun LogoLetras(modifier: Modifier = Modifier, altura: Dp = 36.dp) {
    // FillHeight scales the image so its height matches altura and keeps the aspect ratio, so the
    // width follows the drawable's proportions.
    Image(
        painter = painterResource(R.drawable.logo_letras),
        contentDescription = Marca.NOME,
        modifier = modifier.height(altura),
        contentScale = ContentScale.FillHeight,
    )
}

/**
 * Ladrilho da marca: fundo branco arredondado, borda fina e as letras
 * da marca centralizadas.
 */
@Composable
fun LogoLadrilho(tamanho: Dp = 72.dp, modifier: Modifier = Modifier) {
    // The radius scales with the side: at the default 72.dp it is 72 × 0.225 = 16.2.dp. The same
    // shape is used for both clip and border, so the two curves match.
    val raio = tamanho * 0.225f
    Box(
        modifier = modifier
            .size(tamanho)
            .clip(RoundedCornerShape(raio))
            .background(Color.White)
            .border(1.dp, Cores.linha, RoundedCornerShape(raio)),
        contentAlignment = Alignment.Center,
    ) {
        // Padding of 12% per side (8.64.dp at 72.dp) leaves about 54.7.dp of width, which
        // FillWidth fills while keeping the aspect ratio.
        Image(
            painter = painterResource(R.drawable.logo_letras),
            contentDescription = Marca.NOME,
            modifier = Modifier.padding(tamanho * 0.12f),
            contentScale = ContentScale.FillWidth,
        )
    }
}

/** Texto puro da marca. */
@Composable
fun Wordmark(modifier: Modifier = Modifier, tamanho: TextUnit = 13.sp) {
    Text(
        text = buildAnnotatedString {
            withStyle(SpanStyle(color = Cores.marinho, fontWeight = FontWeight.SemiBold)) {
                append("MOVU")
            }
            withStyle(SpanStyle(color = Cores.textoClaro, fontWeight = FontWeight.Normal)) {
                append("  PATINETE")
            }
        },
        modifier = modifier,
        fontSize = tamanho,
        letterSpacing = 2.4.sp,
    )
}

/** Selo pequeno da operacao: ponto na cor da operacao seguido de nome e cidade. */
@Composable
fun SeloOperacao(operacao: Operacao?, modifier: Modifier = Modifier) {
    // A null operation emits nothing at all, not an empty row.
    operacao ?: return
    // parseColor throws on a malformed colour string; runCatching turns that into the fallback
    // colour instead of failing the composition.
    val cor = runCatching { Color(AndroidColor.parseColor(operacao.cor)) }
        .getOrDefault(Cores.textoClaro)
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(
            modifier = Modifier.size(6.dp).clip(CircleShape).background(cor)
        )
        // Blank parts are dropped, so the separator only appears between two real values. For
        // example, name "Centro" with a blank city shows just "Centro".
        val parte = listOf(operacao.nome, operacao.cidade)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        Text(
            text = parte,
            color = Cores.textoSuave,
            fontSize = 12.sp,
        )
    }
}
