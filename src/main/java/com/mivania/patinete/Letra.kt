/*
 * Shared text styles, all in Cores.texto, ranging from a 60 sp light numeral down to an 18 sp
 * medium subtitle.
 */
package com.mivania.patinete

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object Letra {
    /**
     * Line height equals the font size and the letter spacing is tightened, so large digits sit
     * compactly.
     */
    val numeroGrande = TextStyle(color = Cores.texto, fontSize = 60.sp, fontWeight = FontWeight.Light,
        letterSpacing = (-2).sp, lineHeight = 60.sp)
    val numero    = TextStyle(color = Cores.texto, fontSize = 26.sp, fontWeight = FontWeight.Light,
        letterSpacing = (-0.5).sp)
    val titulo    = TextStyle(color = Cores.texto, fontSize = 26.sp, fontWeight = FontWeight.Normal,
        letterSpacing = (-0.5).sp, lineHeight = 32.sp)
    val subtitulo = TextStyle(color = Cores.texto, fontSize = 18.sp, fontWeight = FontWeight.Medium)
}
