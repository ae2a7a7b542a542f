package com.mivania.patinete

/** Perfil do funcionário, com a operação a que está vinculado. */
data class Perfil(
    val userId: String,
    val nome: String,
    val email: String,
    val funcao: Funcao = Funcao.CHARGER,
    /** Papel no app; por padrão "mei". */
    val papel: String = "mei",
    val operacao: Operacao? = null,
    /** Valores próprios do perfil, quando houver. */
    val valores: Valores? = null
) {
    /** Valores do perfil ou, na falta, os da operação; senão os valores padrão. */
    val valoresAtuais: Valores get() = valores ?: operacao?.valores ?: Valores()
}
