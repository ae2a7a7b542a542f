/*
 * Declares four modes that are visible only inside this file.
 */
package com.mivania.patinete

private enum class Modo { ENTRAR, CADASTRAR, ESQUECI, CODIGO }
