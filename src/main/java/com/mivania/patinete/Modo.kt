/*
 * Declares the four modes of the sign-in screen.
 */
package com.mivania.patinete

enum class Modo { ENTRAR, CADASTRAR, ESQUECI, CODIGO }
