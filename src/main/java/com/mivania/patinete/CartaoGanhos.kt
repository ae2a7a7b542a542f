/*
 * Builds a card showing earnings by source, optional extras and expenses, and the net amount, with
 * a warning when no per-battery value is set.
 */
package com.mivania.patinete

import androidx.compose.runtime.Composable

/** De onde veio o que o operador tem a receber - e quanto sobra depois de gastos. */
@Composable
fun CartaoGanhos(f: Contas.Financeiro, d: Dados) = Cartao {
    Rotulo("De onde veio")

    // Cada parcela vem com o valor usado. Só mostra o valor se for UM só
    // no período inteiro; senão diz que os valores variaram.
    val valores = f.valoresUsados.singleOrNull()
    // Example: 12 batteries with one value set shows 12 × the formatted value; otherwise it shows
    // "12 baterias · valores variados".
    fun detalhe(qtd: Int, valor: Double?, o: String) =
        if (valor != null) "$qtd × ${reais(valor)}" else "$qtd $o · valores variados"

    LinhaValor("Baterias trocadas", reais(f.ganhoBaterias), detalhe(f.baterias, valores?.bateria, "baterias"))
    // Scooter and organization rows appear only when their counts are positive, while the battery
    // row always shows.
    if (f.patinetes > 0) LinhaValor("Patinetes levados", reais(f.ganhoPatinetes), detalhe(f.patinetes, valores?.patinete, "patinetes"))
    if (f.organizacoes > 0) LinhaValor("Organizações", reais(f.ganhoOrganizacoes), detalhe(f.organizacoes, valores?.organizacao, "vagas"))
    if (f.extras > 0) LinhaValor("Ganhos extras", reais(f.extras), destaque = Cores.ok)
    if (f.gastos > 0) LinhaValor("Gastos", "− ${reais(f.gastos)}", destaque = Cores.erro)

    LinhaValor("Sobrou", reais(f.liquido), forte = true)

    // Sem valor por bateria definido, tudo sai R$0 - deixa isso claro.
    if ((d.perfil?.valoresAtuais?.bateria ?: 0.0) == 0.0)
        Faixa("Sem valor por bateria ainda. Ponha o que você recebe em Mais → Meus dados.", tom = "alerta")
}
