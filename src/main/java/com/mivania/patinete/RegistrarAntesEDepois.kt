/*
 * Builds one before-and-after image from the two photos and their MarcaDagua infos, then registers
 * it as an ORGANIZACAO event with the quantity from qtd.
 */
package com.mivania.patinete

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun registrarAntesEDepois(
    vm: AppViewModel,
    infoD: MarcaDagua.Info,
    registrado: (String) -> Unit,
    fechar: () -> Unit,
    a: Bitmap,
    infoA: MarcaDagua.Info,
    bmp: Bitmap,
    qtd: MutableIntState,
) {
    // junta as fotos do antes e do depois numa só imagem fora da thread principal
    val foto = withContext(Dispatchers.Default) {
        MarcaDagua.antesDepois(a, infoA, bmp, infoD, qtd.intValue)
    }
    // a posição registrada é a da captura do depois
    val id = vm.registrarComFoto(
        TipoEvento.ORGANIZACAO, foto, infoD.posicao, qtd.intValue,
    )
    // When no event id comes back, the screen closes through fechar instead of reporting the new
    // id to registrado.
    if (id != null) registrado(id) else fechar()
}
