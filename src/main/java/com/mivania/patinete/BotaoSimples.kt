/*
 * Draws an outlined button with text and an optional leading icon, both tinted with cor,
 * which defaults to Marinho.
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun BotaoSimples(
    texto: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    habilitado: Boolean = true,
    icone: ImageVector? = null,
    cor: Color = Cores.marinho,
    corFundo: Color = Color.Transparent,
) {
    // cor is the content colour and corFundo the background (transparent by default); the border
    // keeps the outlined default. When habilitado is false, clicks are ignored.
    OutlinedButton(
        onClick = onClick,
        enabled = habilitado,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = cor, containerColor = corFundo),
        contentPadding = ButtonDefaults.ContentPadding,
        modifier = modifier,
    ) {
        // Without an icon the text stands alone. With one, an 18 dp icon and an 8 dp gap come
        // before the text.
        if (icone != null) {
            Icone(icone, tamanho = 18.dp, cor = cor)
            Spacer(Modifier.width(8.dp))
        }
        Text(texto, fontWeight = FontWeight.Medium)
    }
}
