/*
 * Text forms shared by the screens: money in reais, distances, clock times, short days and
 * durations in pt-BR, and the reverse of reais for typed amounts.
 */
package com.mivania.patinete

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val BR = Locale("pt", "BR")

/** "R$ 5,00". */
fun reais(valor: Double): String = "R$ " + "%,.2f".format(BR, valor)

/** "120 m" abaixo de um quilômetro, "1,2 km" acima. */
fun metros(m: Double): String = if (m < 1000) "${m.toInt()} m" else "%.1f km".format(BR, m / 1000)

/** "14:05". */
fun hora(ms: Long): String = SimpleDateFormat("HH:mm", BR).format(Date(ms))

/** "seg 03/03". */
fun diaCurto(ms: Long): String = SimpleDateFormat("EEE dd/MM", BR).format(Date(ms)).replace(".", "")

/** "2h05" ou "45 min". */
fun duracao(ms: Long): String {
    val min = ms / 60_000
    return if (min < 60) "$min min" else "%dh%02d".format(min / 60, min % 60)
}

/** Valor digitado ("5", "5,50", "R$ 1.234,50" ou "5.5") como número; null se não for um. */
fun paraValor(texto: String): Double? {
    val t = texto.replace("R$", "").trim()
    val normal = if (t.contains(',')) t.replace(".", "").replace(',', '.') else t
    return normal.toDoubleOrNull()?.takeIf { it >= 0 }
}
