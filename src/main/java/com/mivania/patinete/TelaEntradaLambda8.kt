/*
 * Bundles an AppViewModel, a CoroutineScope and five MutableState holders into a callable with no
 * arguments that hands them to telaEntradaLambda8.
 */
package com.mivania.patinete

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class TelaEntradaLambda8(
    private val `$model`: AppViewModel,
    private val `$email`: MutableState<String>,
    private val `$senha`: MutableState<String>,
    private val `$scope`: CoroutineScope,
    private val `$nome`: MutableState<String>,
    private val `$codigo`: MutableState<String>,
    private val `$aviso`: MutableState<String>
) : () -> Any? {
  /**
   * Passes the holders themselves rather than their values, so the callee reads their current
   * contents.
   */
  override operator fun invoke(): Any? = telaEntradaLambda8(`$model`, `$email`, `$senha`, `$scope`, `$nome`, `$codigo`, `$aviso`)
}
