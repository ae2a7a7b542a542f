package com.mivania.patinete

/** Erro do servidor com seu código. */
class ErroServidor(mensagem: String, val codigo: Int = 0) : Exception(mensagem)
