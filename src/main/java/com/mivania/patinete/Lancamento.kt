package com.mivania.patinete

// ── Domínio ───────────────────────────────────────────────────────────────────

// Um lançamento de um dia, com os campos de controle id + atualizado +
// excluido/sujo.
data class Lancamento(
    val id: String = novoId(),
    val dia: Long,              // dia a que o lançamento pertence
    val tipo: TipoLancamento,
    val descricao: String,
    val valor: Double,
    val excluido: Boolean = false,
    val atualizado: Long = agora(),
    val sujo: Boolean = true
)
