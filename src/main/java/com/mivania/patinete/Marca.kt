/*
 * Holds the brand name as a compile-time constant.
 */
package com.mivania.patinete

/** Nome da marca. */
object Marca {
    const val NOME = "Movu Patinete"
}
