/*
 * Defines the app's Material 3 theme: a light color scheme built from Cores, a typography set
 * mixing Letra styles with fixed sizes, and three rounded corner shapes. TemaPatinete passes these
 * three private values to MaterialTheme, so composables inside it read colors, text styles and
 * shapes from MaterialTheme rather than referencing them directly.
 */
package com.mivania.patinete

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Public font family loaded from the bundled font resource, unlike the private theme values below.
 */
val Archivo = FontFamily(Font(R.font.archivo_black))

/**
 * Primary and secondary share the same color, so both roles render alike; roles not listed keep
 * the light scheme's defaults.
 */
private val esquema = lightColorScheme(
    primary = Cores.marinho, onPrimary = Color.White,
    primaryContainer = Cores.azulClaro, onPrimaryContainer = Cores.marinho,
    secondary = Cores.marinho, onSecondary = Color.White,
    secondaryContainer = Cores.limaoClaro, onSecondaryContainer = Cores.marinho,
    background = Cores.fundo, onBackground = Cores.texto,
    surface = Cores.cartao, onSurface = Cores.texto,
    surfaceVariant = Cores.azulClaro, onSurfaceVariant = Cores.textoSuave,
    error = Cores.erro, outline = Cores.linha,
)

/**
 * Text styles not set here keep Material's default values.
 */
private val tipos = Typography(
    // Os números grandes.
    displayLarge = Letra.numeroGrande,
    // Títulos de tela.
    headlineMedium = Letra.titulo,
    titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Medium),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium),
    // Corpo de texto.
    bodyLarge = TextStyle(fontSize = 16.sp),
    bodyMedium = TextStyle(fontSize = 14.sp),
    // Botões e rótulos de campo.
    labelLarge = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium),
    // Rótulos miúdos.
    labelMedium = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium),
)

// Cantos: pequenos 10dp, médios 16dp, grandes 24dp.
private val formas = Shapes(
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(24.dp),
)

@Composable
fun TemaPatinete(conteudo: @Composable () -> Unit) {
    // Everything composed in conteudo, down to its descendants, receives this scheme, typography
    // and shapes.
    MaterialTheme(colorScheme = esquema, shapes = formas, typography = tipos, content = conteudo)
}
