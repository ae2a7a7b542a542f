/*
 * Registers an ORGANIZACAO event from a single photo, with the quantity from qtd and an
 * observation that there is no before photo.
 */
package com.mivania.patinete

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState

internal suspend fun registrarOrganizacao(
    vm: AppViewModel,
    bmp: Bitmap,
    onde: Posicao?,
    registrado: (String) -> Unit,
    fechar: () -> Unit,
    qtd: MutableIntState,
) {
    val id = vm.registrarComFoto(
        TipoEvento.ORGANIZACAO, bmp, onde, qtd.intValue,
        obs = Legenda.SEM_ANTES,
    )
    if (id != null) registrado(id) else fechar()
}
