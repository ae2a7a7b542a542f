/*
 * Draws a full-width outlined button with text and an optional leading icon, both tinted with cor,
 * which defaults to Fundo.
 */
package com.mivania.patinete

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun BotaoSimples(
    texto: String,
    onClique: () -> Unit,
    habilitado: Boolean = true,
    icone: ImageVector? = null,
    cor: Long = Fundo,
) {
    // cor is applied only as the content colour, so the border and background keep the outlined
    // defaults. When habilitado is false, clicks are ignored.
    OutlinedButton(
        onClick = onClique,
        enabled = habilitado,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = cor.c),
        contentPadding = ButtonDefaults.ContentPadding,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Without an icon the text stands alone. With one, an 18 dp icon and an 8 dp gap come
        // before the text.
        if (icone != null) {
            Icone(icone, null, 18.dp, cor)
            Spacer(Modifier.width(8.dp))
        }
        Text(texto, fontWeight = FontWeight.Medium)
    }
}
