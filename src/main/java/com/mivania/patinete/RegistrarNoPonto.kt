/*
 * Registers an event of the given tipo at a ponto, and notes in the observation when the capture
 * was made outside the ponto's radius.
 */
package com.mivania.patinete

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState

internal suspend fun registrarNoPonto(
    ponto: Ponto?,
    onde: Posicao?,
    vm: AppViewModel,
    tipo: TipoEvento,
    bmp: Bitmap,
    registrado: (String) -> Unit,
    fechar: () -> Unit,
    qtd: MutableIntState,
) {
    // Distance is measured only when both the ponto and the position are known. For example, raioM
    // 50 plus a precision of 10 gives a 60 m limit, and a distance of 72.6 m is noted as 72 m.
    val d = if (ponto != null && onde != null) Contas.metros(onde.lat, onde.lon, ponto.lat, ponto.lon) else null
    // a precisão do GPS amplia o raio aceito antes de marcar como fora
    val erro = if (ponto != null && d != null && d > ponto.raioM + (onde?.precisaoM ?: 0f)) {
        "fora do raio: ${d.toInt()} m da base"
    } else ""
    val id = vm.registrarComFoto(
        tipo, bmp, onde, qtd.intValue,
        pontoId = ponto?.id, obs = erro,
    )
    if (id != null) registrado(id) else fechar()
}
