/*
 * Builds a fixed set of icons as Compose ImageVectors from SVG path strings. Each public property
 * calls linha or cheio once. That call parses every given string with addPathNodes and adds it as
 * its own path on a 24 by 24 viewport sized 24dp, so path coordinates equal dp. Because Icones is
 * a Kotlin object, the first access to any icon initializes all of them together.
 */
package com.mivania.patinete

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Ícones em traço (outline), desenhados à mão em caminhos SVG.
 *
 * Cada ícone é um [ImageVector] de 24dp, traço 1.6 arredondado; [raio] é preenchido.
 */
object Icones {
    /** Círculo de raio 9 centrado no quadro de 24x24. */
    private const val CIRCULO_9 = "M3 12a9 9 0 1 0 18 0a9 9 0 1 0 -18 0z"

    /**
     * Every string becomes a separate path sharing one round-capped 1.6 stroke and no fill, so
     * open strokes stay lines. A segment like h.01 shows as a dot about 1.6 wide because of the
     * round cap.
     */
    private fun linha(nome: String, vararg caminhos: String): ImageVector =
            ImageVector.Builder(nome, 24.dp, 24.dp, 24f, 24f)
                    .apply {
                        caminhos.forEach { d ->
                            addPath(
                                    pathData = addPathNodes(d),
                                    stroke = androidx.compose.ui.graphics.SolidColor(Color.Black),
                                    strokeLineWidth = 1.6f,
                                    strokeLineCap = StrokeCap.Round,
                                    strokeLineJoin = StrokeJoin.Round
                            )
                        }
                    }
                    .build()

    /**
     * Fill-only counterpart of linha: paths get a solid fill and no stroke, so the outline adds no
     * width and any open path is closed implicitly when filled.
     */
    private fun cheio(nome: String, vararg caminhos: String): ImageVector =
            ImageVector.Builder(nome, 24.dp, 24.dp, 24f, 24f)
                    .apply {
                        caminhos.forEach { d ->
                            addPath(
                                    pathData = addPathNodes(d),
                                    fill = androidx.compose.ui.graphics.SolidColor(Color.Black)
                            )
                        }
                    }
                    .build()

    val bateria = linha("bateria",
            "M4 7h13a2 2 0 0 1 2 2v6a2 2 0 0 1 -2 2H4a2 2 0 0 1 -2 -2V9a2 2 0 0 1 2 -2z",
            "M22 10.5v3",
            "M11.5 9l-2.5 3h3.5l-2.5 3")
    val armario = linha("armario",
            "M5 3h14a1 1 0 0 1 1 1v16a1 1 0 0 1 -1 1H5a1 1 0 0 1 -1 -1V4a1 1 0 0 1 1 -1z",
            "M12 3v18", "M4 9h16", "M4 15h16",
            "M9.5 5.5v1.5", "M14.5 5.5v1.5", "M9.5 11.5v1", "M14.5 11.5v1")
    /**
     * Wheels are radius-2 circles centered at (5,18) and (19,18), joined by the deck line from x 7
     * to 17; the slanted stem rises to the short bar at y 5.
     */
    val patinete = linha("patinete",
            "M3 18a2 2 0 1 0 4 0a2 2 0 1 0 -4 0z",
            "M17 18a2 2 0 1 0 4 0a2 2 0 1 0 -4 0z",
            "M7 18h10", "M17.6 16.2L14.8 5", "M12.5 5h4.5")
    val camera = linha("camera",
            "M4 8h3l2 -3h6l2 3h3a1 1 0 0 1 1 1v9a1 1 0 0 1 -1 1H4a1 1 0 0 1 -1 -1V9a1 1 0 0 1 1 -1z",
            "M8.5 13a3.5 3.5 0 1 0 7 0a3.5 3.5 0 1 0 -7 0z")
    val local = linha("local",
            "M12 21s-6.5 -5.6 -6.5 -11a6.5 6.5 0 0 1 13 0c0 5.4 -6.5 11 -6.5 11z",
            "M9.8 10a2.2 2.2 0 1 0 4.4 0a2.2 2.2 0 1 0 -4.4 0z")
    /**
     * The final M12 12h.01 draws a center dot through the round cap, the same trick used by the
     * dots in alerta and ajuda.
     */
    val mira = linha("mira", "M5 12a7 7 0 1 0 14 0a7 7 0 1 0 -14 0z", "M12 2v3", "M12 19v3",
            "M2 12h3", "M19 12h3", "M12 12h.01")
    /**
     * iniciar, parar, relogio and ajuda draw CIRCULO_9 as their outer ring, so editing that
     * constant changes all four. It needs two arcs: from M3 12, the first arc reaches (21,12) and
     * the second returns to (3,12), since a single arc ending on its own start point draws
     * nothing.
     */
    val iniciar = linha("iniciar", CIRCULO_9,
            "M10 8.5v7l5.5 -3.5z")
    val parar = linha("parar", CIRCULO_9,
            "M9.5 9.5h5v5h-5z")
    val dinheiro = linha("dinheiro",
            "M4 6h16a1 1 0 0 1 1 1v10a1 1 0 0 1 -1 1H4a1 1 0 0 1 -1 -1V7a1 1 0 0 1 1 -1z",
            "M9.5 12a2.5 2.5 0 1 0 5 0a2.5 2.5 0 1 0 -5 0z", "M6.5 9.5v5", "M17.5 9.5v5")
    /**
     * The arc runs from (3.5,12) to (6.1,5.9) with the large-arc and sweep flags set, leaving a
     * gap; the corner M3 4 v4.5 h4.5 sits beside the arc's end as an arrowhead.
     */
    val historico = linha("historico", "M3.5 12a8.5 8.5 0 1 0 2.6 -6.1", "M3 4v4.5h4.5",
            "M12 7.5v4.5l3 2")
    val perfil = linha("perfil", "M8 8a4 4 0 1 0 8 0a4 4 0 1 0 -8 0z",
            "M4 21a8 8 0 0 1 16 0")
    val estacionamento = linha("estacionamento",
            "M5 3h14a2 2 0 0 1 2 2v14a2 2 0 0 1 -2 2H5a2 2 0 0 1 -2 -2V5a2 2 0 0 1 2 -2z",
            "M9.5 17V7h3.5a3 3 0 0 1 0 6H9.5")
    val entrada = linha("entrada", "M10 17l5 -5l-5 -5", "M15 12H3",
            "M14 3h5a2 2 0 0 1 2 2v14a2 2 0 0 1 -2 2h-5")
    val saida = linha("saida", "M15 17l5 -5l-5 -5", "M20 12H8",
            "M10 3H5a2 2 0 0 0 -2 2v14a2 2 0 0 0 2 2h5")
    val mover = linha("mover", "M3 18a2 2 0 1 0 4 0a2 2 0 1 0 -4 0z",
            "M7.2 16.6C10 11 13.5 8.2 19 7",
            "M15.5 4.8L19.2 7l-2.2 3.6")
    val mais = linha("mais", "M12 5v14", "M5 12h14")
    val menos = linha("menos", "M5 12h14")
    val certo = linha("certo", "M5 12.5l4.5 4.5L19 7")
    val fechar = linha("fechar", "M6 6l12 12", "M18 6L6 18")
    val alerta = linha("alerta",
            "M10.3 3.9L2.4 18a2 2 0 0 0 1.7 3h15.8a2 2 0 0 0 1.7 -3L13.7 3.9a2 2 0 0 0 -3.4 0z",
            "M12 9v4", "M12 17h.01")
    /**
     * nuvem and nuvemPendente repeat the same cloud outline string and differ only in the inner
     * mark: a check here, clock hands there.
     */
    val nuvem = linha("nuvem",
            "M7 19a4.5 4.5 0 0 1 -0.6 -9A6 6 0 0 1 18 9a4.5 4.5 0 0 1 -0.5 10z",
            "M9.5 14l2 2l3.5 -3.5")
    val nuvemPendente = linha("nuvem_pendente",
            "M7 19a4.5 4.5 0 0 1 -0.6 -9A6 6 0 0 1 18 9a4.5 4.5 0 0 1 -0.5 10z",
            "M12 11v3.5l2 1.2")
    val inicio = linha("inicio", "M3 11l9 -7l9 7", "M5 9.5V20h14V9.5", "M10 20v-6h4v6")
    val lixeira = linha("lixeira", "M4 7h16", "M9 7V4h6v3",
            "M6 7l1 13h10l1 -13", "M10 11v5", "M14 11v5")
    val lapis = linha("lapis", "M4 20h4L19 9l-4 -4L4 16z", "M13.5 6.5l4 4")
    val cadeado = linha("cadeado",
            "M6 11h12a1 1 0 0 1 1 1v8a1 1 0 0 1 -1 1H6a1 1 0 0 1 -1 -1v-8a1 1 0 0 1 1 -1z",
            "M8 11V7a4 4 0 0 1 8 0v4", "M12 15v2")
    val chave = linha("chave", "M3 15.5a4.5 4.5 0 1 0 9 0a4.5 4.5 0 1 0 -9 0z",
            "M10.7 12.3L20 3",
            "M17 6l2.5 2.5",
            "M14.5 8.5l2 2")
    val avisos = linha("avisos", "M4 10v4a1 1 0 0 0 1 1h2l6 4V5L7 9H5a1 1 0 0 0 -1 1z",
            "M16.5 9a4 4 0 0 1 0 6", "M19 6.5a7.5 7.5 0 0 1 0 11")
    val relogio = linha("relogio", CIRCULO_9,
            "M12 7v5l3.5 2")
    val calendario = linha("calendario",
            "M5 5h14a1 1 0 0 1 1 1v13a1 1 0 0 1 -1 1H5a1 1 0 0 1 -1 -1V6a1 1 0 0 1 1 -1z",
            "M4 10h16", "M8 3v4", "M16 3v4")
    val seta = linha("seta", "M9 6l6 6l-6 6")
    val enviar = linha("enviar", "M21 3L3 10.5l7.5 3l3 7.5L21 3z", "M10.5 13.5L21 3")
    val voltar = linha("voltar", "M15 6l-6 6l6 6")
    /**
     * sair holds the same ImageVector instance as saida, so it renders identically and follows any
     * edit to saida.
     */
    val sair: ImageVector = saida
    val carro = linha("carro",
            "M5 16H3.5a1 1 0 0 1 -1 -1v-3.2a1 1 0 0 1 0.3 -0.7L5 9l1.8 -3.4A1 1 0 0 1 7.7 5h8.6a1 1 0 0 1 0.9 0.6L19 9l2.2 2.1a1 1 0 0 1 0.3 0.7V15a1 1 0 0 1 -1 1H19",
            "M5 16a2 2 0 1 0 4 0a2 2 0 1 0 -4 0z",
            "M15 16a2 2 0 1 0 4 0a2 2 0 1 0 -4 0z",
            "M9 16h6", "M5 9h14")
    val mapa = linha("mapa", "M9 4L3 6v14l6 -2l6 2l6 -2V4l-6 2z", "M9 4v14", "M15 6v14")
    val ajuda = linha("ajuda", CIRCULO_9,
            "M9.5 9.5a2.5 2.5 0 1 1 3.5 2.3c-0.6 0.3 -1 0.9 -1 1.6v0.6", "M12 17h.01")
    /**
     * raio is the only icon built with cheio; its bolt is one closed polygon drawn by fill rather
     * than stroke.
     */
    val raio = cheio("raio", "M13.5 2L4.5 13.5h6.2L9.8 22l9.2 -12h-6.4z")
}

/*
 * Wraps Material3 Icon as a decorative icon with no content description, sized by tamanho (24 dp
 * by default).
 */
/**
 * Color.Unspecified means no tint is passed, so Icon keeps its own default tint.
 */
@Composable fun Icone(
    imagem: ImageVector, modificador: Modifier = Modifier, tamanho: Dp = 24.dp,
    cor: Color = Color.Unspecified
) =
    if (cor == Color.Unspecified) Icon(imagem, null, modificador.size(tamanho))
    else Icon(imagem, null, modificador.size(tamanho), cor)
