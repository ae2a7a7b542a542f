/*
 * Registers a PATINETE_ENTREGUE event with the photo and a fixed quantity of one, linked to
 * coletaId.
 */
package com.mivania.patinete

import android.graphics.Bitmap

internal suspend fun registrarPatineteEntregue(
    vm: AppViewModel,
    bmp: Bitmap,
    onde: Posicao?,
    coleta: Evento?,
    coletaId: String,
    registrado: (String) -> Unit,
    fechar: () -> Unit,
) {
    // With no coleta, the plate is sent as an empty string.
    val id = vm.registrarComFoto(
        TipoEvento.PATINETE_ENTREGUE, bmp, onde, 1,
        patinete = coleta?.patinete ?: "", origemId = coletaId,
    )
    if (id != null) registrado(id) else fechar()
}
