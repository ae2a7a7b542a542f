/*
 * Renders the first screen in a 360×760 dp xhdpi configuration with native graphics and saves it
 * as a PNG.
 */
package com.mivania.patinete

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Abre o app (MainActivity) e grava a primeira tela em target/tela.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class Iniciar {
    @get:Rule(order = 0) val limpo = Limpo()
    @get:Rule(order = 1) val regra = createAndroidComposeRule<MainActivity>()

    @Test fun iniciar() {
        // waitForIdle lets the first composition settle. The decor view is then drawn into an
        // ARGB_8888 bitmap of its own size.
        regra.waitForIdle()
        val tela = regra.activity.window.decorView
        val imagem = Bitmap.createBitmap(tela.width, tela.height, Bitmap.Config.ARGB_8888)
        tela.draw(Canvas(imagem))
        // The system property tela.png, when set, replaces the default path target/tela.png. The
        // test passes as long as the written file is not empty.
        val arquivo = File(System.getProperty("tela.png") ?: "target/tela.png")
        arquivo.outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Tela: ${arquivo.absolutePath}")
        assertTrue(arquivo.length() > 0)
    }
}
