/*
 * Stamps photos with a caption and builds before/after composites from Android bitmaps. aplicar
 * chains two steps. abrir decodes a file, subsampled and EXIF-rotated so its long side is at most
 * LADO_MAX, and returns a mutable bitmap. carimbar then paints a darkened band with title, date,
 * GPS status and place over the bottom of that bitmap. antesDepois draws two bitmaps side by side
 * on a new white 1600-wide canvas, cropped by recorte, with per-photo time and GPS labels and a
 * full-width footer taken from the second Info. salvar writes any result as JPEG.
 */
package com.mivania.patinete

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlin.math.max

/**
 * Carimba a foto com um rodapé translúcido com data, hora e GPS.
 */
object MarcaDagua {

    /**
     * Upper bound in pixels for the longer side of a photo after abrir; it also drives the
     * subsampling loop.
     */
    private const val LADO_MAX = 1600

    /**
     * The hex literals exceed Int range, so they are Long in Kotlin; toInt yields the signed ARGB
     * Int that Paint expects.
     */
    private const val BRANCO = 0xFFFFFFFF.toInt()
    private const val AZUL = 0xFFFFFFFF.toInt()
    private const val TEXTO = 0xFF14143A.toInt()
    private const val SUAVE = 0xFF6E6E88.toInt()
    private const val CINZA = 0xFFC9CCDA.toInt()
    private const val CLARO = 0xFF9A9AB0.toInt()
    private const val LINHA = 0xFFE8E8E3.toInt()
    private const val VERMELHO = 0xFFFF5A6E.toInt()
    private const val VERMELHO_ESCURO = 0xFFC0392B.toInt()
    private const val AMARELO = 0xFFFFC53D.toInt()
    private const val ATENCAO = 0xFFB7791F.toInt()

    /**
     * quando is epoch milliseconds, passed straight to java.util.Date; a null posicao means no fix
     * and is rendered as a warning line, not omitted.
     */
    data class Info(
        val titulo: String,
        val local: String,
        val quem: String,
        val operacao: String,
        val quando: Long,
        val posicao: Posicao?,
        val endereco: String = ""
    )

    fun aplicar(original: File, info: Info): Bitmap {
        val base = abrir(original)
        return carimbar(base, info)
    }

    fun abrir(original: File): Bitmap {
        // Redimensiona já na leitura.
        val opcoes = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds only outWidth and outHeight are filled; no pixels are allocated.
        BitmapFactory.decodeFile(original.absolutePath, opcoes)
        var amostra = 1
        // Doubles the power-of-two sample while halving still keeps the long side at or above
        // LADO_MAX. For example, 4000x3000 stops at amostra 2 because 4000/4 = 1000 is below 1600,
        // so it decodes at 2000x1500.
        while (max(opcoes.outWidth, opcoes.outHeight) / (amostra * 2) >= LADO_MAX) amostra *= 2

        val bmp = BitmapFactory.decodeFile(original.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = amostra })

        // Corrige a orientação que o EXIF manda
        val exif = ExifInterface(original.absolutePath)
        val orientacao = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL)
        val graus = when (orientacao) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        // Finishes the resize that sampling only approximated, and never upscales. In the example
        // above it gives 1600/2000 = 0.8, so the result is 1600x1200.
        val escala = (LADO_MAX.toFloat() / max(bmp.width, bmp.height)).coerceAtMost(1f)
        val matriz = Matrix().apply { postRotate(graus); postScale(escala, escala) }
        // createBitmap can return the source itself when nothing changes, which is why the source
        // is recycled only if a new bitmap came back.
        val girado = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matriz, true)
        if (girado !== bmp) bmp.recycle()
        // carimbar draws on the returned bitmap through a Canvas, which requires it to be mutable.
        return if (girado.isMutable) girado else girado.copy(Bitmap.Config.ARGB_8888, true)
    }

    fun carimbar(foto: Bitmap, info: Info): Bitmap {
        val bmp = if (foto.isMutable) foto else foto.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(bmp)
        val largura = bmp.width.toFloat()
        val altura = bmp.height.toFloat()

        // For a 1600x1200 photo u = 12 and pad = 38.4, so every size below scales with the photo.
        val u = minOf(largura, altura) / 100f      // unidade proporcional ao tamanho da foto
        val pad = u * 3.2f

        val gps = info.posicao
        // (texto, tamanho, negrito, cor)
        val linhas = mutableListOf(
            Linha(info.titulo, u * 3.3f, true, BRANCO),
            Linha(dataHora(info.quando), u * 2.7f, true, BRANCO),
        )
        if (gps != null) {
            val texto = "GPS ${coordenadas(gps)}  ${precisaoTexto(gps)}" +
                    if (gps.simulada) "  [LOCALIZAÇÃO SIMULADA]" else ""
            linhas += Linha(texto, u * 2.3f, false,
                if (gps.simulada) VERMELHO else BRANCO)
        } else {
            // Foto sem GPS: registra explicitamente, em vez de omitir no silêncio
            linhas += Linha("GPS indisponível", u * 2.3f, false, AMARELO)
        }
        // The address is skipped when it repeats local, so the same text is not printed twice.
        if (info.local.isNotBlank()) linhas += Linha(info.local, u * 2.3f, false, BRANCO)
        if (info.endereco.isNotBlank() && info.endereco != info.local)
            linhas += Linha(info.endereco, u * 2.1f, false, CINZA)
        // This line is added even when both fields are blank, so it always reserves a row.
        linhas += Linha(listOf(info.quem, info.operacao)
            .filter { it.isNotBlank() }.joinToString("  ·  "), u * 2.1f, false, CINZA)

        // Each row takes its text size plus a 0.9u gap, the same step the drawing loop advances.
        // For five rows this is 12.7u + 4.5u = 17.2u, or 206.4 px with u = 12.
        val alturaTexto = linhas.sumOf { (it.tamanho + u * 0.9f).toDouble() }.toFloat()
        val faixaAltura = alturaTexto + pad * 1.6f + pad
        // The band adds 2.6 pad to the text height. The loop starts at topo + 1.6 pad and consumes
        // exactly alturaTexto, so the last row ends one pad above the bottom.
        val topo = altura - faixaAltura

        // Gradiente para o texto ficar legível sobre qualquer fundo da foto
        val gradiente = Paint().apply {
            // The fade runs from transparent 6u above the band to dark 4u into it. CLAMP keeps the
            // end colour below that point, and a solid rect of the same colour follows to cover
            // the rest.
            shader = LinearGradient(0f, topo - u * 6f, 0f, topo + u * 4f,
                Color.TRANSPARENT, 0xC8000000.toInt(), Shader.TileMode.CLAMP)
        }
        canvas.drawRect(0f, topo - u * 6f, largura, altura, gradiente)
        val toque = Paint().apply { color = 0xC8000000.toInt() }
        canvas.drawRect(0f, topo + u * 4f, largura, altura, toque)

        // Selo da marca: filete branco seguido do nome
        val pincel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = BRANCO
            textSize = u * 1.9f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            letterSpacing = 0.25f
        }
        val selo = Marca.NOME.uppercase()
        // A thin white bar 0.7u wide sits at the left margin, and the uppercase brand text starts
        // 1.6u from it.
        val fundoSelo = RectF(pad, topo, pad + u * 0.7f, topo + u * 2.1f)
        canvas.drawRoundRect(fundoSelo, u * 0.3f, u * 0.3f, Paint().apply { color = BRANCO })
        canvas.drawText(selo, pad + u * 1.6f, topo + u * 1.85f, pincel)

        var y = topo + pad + pad * 0.6f
        val sombra = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            setShadowLayer(u * 0.4f, 0f, u * 0.15f, 0x99000000.toInt())
        }
        // One Paint is reused, so its size, colour and typeface are reset for every row.
        for (l in linhas) {
            sombra.textSize = l.tamanho
            sombra.color = l.cor
            sombra.typeface = Typeface.create(Typeface.DEFAULT, if (l.negrito) Typeface.BOLD else Typeface.NORMAL)
            // The baseline advances by the text size first, so each row's glyphs sit below the
            // previous gap.
            y += l.tamanho
            canvas.drawText(cortar(l.texto, sombra, largura - pad * 2), pad, y, sombra)
            y += u * 0.9f
        }
        return bmp
    }

    /** Junta, na mesma imagem, a foto antes e a foto depois de uma operação. */
    fun antesDepois(antes: Bitmap, infoAntes: Info, depois: Bitmap, infoDepois: Info,
                    patinetes: Int): Bitmap {
        val largura = 1600
        val margem = 40f
        val interno = largura - margem * 2
        val gap = 16f
        // With these values each photo is (1520 - 16) / 2 = 752 wide and 752 * 4 / 3 = 1002 tall
        // in integer math.
        val fotoLargura = ((interno - gap) / 2).toInt()
        val fotoAltura = fotoLargura * 4 / 3
        val medio = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        val leve = Typeface.create("sans-serif-light", Typeface.NORMAL)

        // Rodapé em largura total com os dados da operação
        val local = infoDepois.endereco.ifBlank { infoDepois.local }
        val rodape = mutableListOf(
            Linha("Organização de estacionamento", 40f, true, TEXTO),
            Linha("$patinetes ${if (patinetes == 1) "patinete organizado" else "patinetes organizados"}" +
                "  ·  ${data(infoDepois.quando)}", 27f, false, TEXTO),
        )
        if (local.isNotBlank()) rodape += Linha(local, 25f, false, SUAVE)
        rodape += Linha(listOf(infoDepois.quem, infoDepois.operacao)
            .filter { it.isNotBlank() }.joinToString("  ·  "), 25f, false, SUAVE)

        // From top to bottom the height is: margin, photo, 30 gap, 92 label block, 34 gap, 1 rule,
        // 34 gap, footer rows at 1.45 of their size each, 64 to the brand baseline, and the
        // margin. With four rows (117 × 1.45 = 169.65) the total is 1506. The drawing code below
        // uses the same offsets.
        val altura = (margem + fotoAltura + 30 + 92 + 34 + 1 + 34 +
            rodape.sumOf { (it.tamanho * 1.45f).toDouble() }.toFloat() + 64 + margem).toInt()
        val bmp = Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(BRANCO)

        val pincelFoto = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val pares = listOf(Triple(antes, infoAntes, "ANTES"), Triple(depois, infoDepois, "DEPOIS"))
        // Photo 0 starts at x 40 and photo 1 at 40 + 768 = 808, so the second ends at 1560, one
        // margin from the right edge.
        pares.forEachIndexed { n, (fotoOriginal, info, rotulo) ->
            val x = margem + n * (fotoLargura + gap)
            val quadro = RectF(x, margem, x + fotoLargura, margem + fotoAltura)

            // Recorte com cantos arredondados
            canvas.save()
            val caminho = Path().apply { addRoundRect(quadro, 22f, 22f, Path.Direction.CW) }
            canvas.clipPath(caminho)
            canvas.drawBitmap(fotoOriginal, recorte(fotoOriginal, fotoLargura, fotoAltura), quadro, pincelFoto)
            canvas.restore()

            // Selinho "ANTES"/"DEPOIS" com fundo para leitura
            val selo = tinta(24f, TEXTO, medio, 0.14f)
            // A padding of 18 px sits on each side of the label text inside a 48 px high pill
            // inset 20 px from the photo corner.
            val largSelo = selo.measureText(rotulo) + 36f
            val faixaSelo = RectF(quadro.left + 20f, quadro.top + 20f, quadro.left + 20f + largSelo, quadro.top + 68f)
            canvas.drawRoundRect(faixaSelo, 24f, 24f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xF2FFFFFF.toInt() })
            canvas.drawText(rotulo, faixaSelo.left + 18f, faixaSelo.top + 33f, selo)

            // Bloco de informações (rótulo desta foto), uma altura fixa para todas
            val hora = hora(info.quando)
            canvas.drawText(hora, quadro.left + 4f, margem + fotoAltura + 30f + 46f, tinta(54f, TEXTO, leve))
            val gps = info.posicao
            // null is tested first, so later branches can read simulada; a simulated fix replaces
            // the coordinates entirely here, unlike carimbar.
            val texto = when {
                gps == null -> "GPS indisponível"
                gps.simulada -> "LOCALIZAÇÃO SIMULADA"
                else -> "GPS ${coordenadas(gps)}  ${precisaoTexto(gps)}"
            }
            val cor = when {
                gps == null -> ATENCAO
                gps.simulada -> VERMELHO_ESCURO
                else -> SUAVE
            }
            val pincelGps = tinta(22f, cor)
            canvas.drawText(cortar(texto, pincelGps, quadro.width() - 8f),
                quadro.left + 4f, margem + fotoAltura + 30f + 54f + 12f + 22f, pincelGps)
        }

        // Filete e bloco de informações operacionais, em largura total
        val yInfo = margem + fotoAltura + 30f + 92f + 34f
        canvas.drawRect(margem, yInfo, largura - margem, yInfo + 1.5f, Paint().apply { color = LINHA })
        var yTexto = yInfo + 1f + 34f
        // Each row advances by its size before drawing and by 0.45 of its size after, which
        // matches the 1.45 factor in the height above.
        for (l in rodape) {
            val pincel = tinta(l.tamanho, l.cor, if (l.negrito) medio else Typeface.DEFAULT)
            yTexto += l.tamanho
            canvas.drawText(cortar(l.texto, pincel, interno), margem, yTexto, pincel)
            yTexto += l.tamanho * 0.45f
        }

        val rodapeEsquerdo = tinta(22f, TEXTO, medio, spacing = 0.22f)
        val direito = tinta(22f, CLARO, spacing = 0.22f)
        val l1 = rodapeEsquerdo.measureText("MOVU  ")
        val l2 = direito.measureText("PATINETE")
        val yRodape = altura - margem
        // Both words are right-aligned as one unit ending at the right margin, with a baseline one
        // margin above the bottom.
        canvas.drawText("MOVU  ", largura - margem - l1 - l2, yRodape, rodapeEsquerdo)
        canvas.drawText("PATINETE", largura - margem - l2, yRodape, direito)
        return bmp
    }

    private fun tinta(t: Float, cor: Int, tipo: Typeface = Typeface.DEFAULT,
                      spacing: Float = 0f) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = t; color = cor; typeface = tipo; letterSpacing = spacing
    }

    private fun hora(ms: Long) =
        java.text.SimpleDateFormat("HH:mm", Locale("pt", "BR")).format(java.util.Date(ms))

    private fun data(ms: Long): String {
        val zona = java.util.TimeZone.getDefault()
        val data = java.text.SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR"))
            .apply { timeZone = zona }.format(java.util.Date(ms))
        // Locale.US keeps the offset digits ASCII; for a zone three hours behind UTC the result
        // reads like "dd/MM/yyyy  (GMT-03:00)".
        val offset = java.text.SimpleDateFormat("'GMT'XXX", Locale.US)
            .apply { timeZone = zona }.format(java.util.Date(ms))
        return "$data  ($offset)"
    }

    /** Recorte com a mesma proporção do quadro de destino: centrado na largura, ancorado embaixo na altura. */
    private fun recorte(b: Bitmap, l: Int, a: Int): Rect {
        val proporcaoQuadro = l.toFloat() / a
        val proporcaoFoto = b.width.toFloat() / b.height
        // A wider photo is trimmed on both sides: 1600x1200 into a 752x1002 frame gives width 900
        // from x 350. A taller photo keeps its full width and drops rows from the top, so
        // 1200x1600 becomes Rect(0, 2, 1200, 1600).
        return if (proporcaoFoto > proporcaoQuadro) {
            val novaLargura = (b.height * proporcaoQuadro).toInt()
            val x = (b.width - novaLargura) / 2
            Rect(x, 0, x + novaLargura, b.height)
        } else {
            val novaAltura = (b.width / proporcaoQuadro).toInt()
            Rect(0, b.height - novaAltura, b.width, b.height)
        }
    }

    fun salvar(bmp: Bitmap, destino: File) {
        // Parent folders are created first, because FileOutputStream does not create them. The
        // stream is closed by use after JPEG compression at quality 82.
        destino.parentFile?.mkdirs()
        FileOutputStream(destino).use { bmp.compress(Bitmap.CompressFormat.JPEG, 82, it) }
    }

    /** Data e hora com o deslocamento GMT explícito, ex.: "dd/MM/yyyy HH:mm:ss (GMT-03:00)". */
    fun dataHora(ms: Long): String {
        val zona = java.util.TimeZone.getDefault()
        val data = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale("pt", "BR"))
            .apply { timeZone = zona }.format(java.util.Date(ms))
        val offset = java.text.SimpleDateFormat("'GMT'XXX", Locale.US).apply { timeZone = zona }
            .format(java.util.Date(ms))
        return "$data ($offset)"
    }

    /**
     * tamanho is the text size in pixels and also sets the row spacing in both layouts.
     */
    private data class Linha(val texto: String, val tamanho: Float, val negrito: Boolean, val cor: Int)

    private fun cortar(texto: String, p: Paint, largura: Float): String {
        if (p.measureText(texto) <= largura) return texto
        var t = texto
        /**
         * Characters are dropped from the end until the text plus an ellipsis fits. If nothing
         * fits, the result is the ellipsis alone.
         */
        while (t.isNotEmpty() && p.measureText("$t…") > largura) t = t.dropLast(1)
        return "$t…"
    }
}
