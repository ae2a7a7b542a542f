/*
 * Wraps Material3 Icon as a decorative icon with no content description, sized by tamanho (24 dp
 * by default).
 */
package com.mivania.patinete

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Color.Unspecified means no tint is passed, so Icon keeps its own default tint.
 */
@Composable fun Icone(
    imagem: ImageVector, modificador: Modifier = Modifier, tamanho: Dp = 24.dp,
    cor: Color = Color.Unspecified
) =
    if (cor == Color.Unspecified) Icon(imagem, null, modificador.size(tamanho))
    else Icon(imagem, null, modificador.size(tamanho), cor)
