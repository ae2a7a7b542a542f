/*
 * Wraps an AppViewModel, a CoroutineScope and six MutableState holders into a callable with no
 * arguments, so they can be handed on later as one value.
 */
package com.mivania.patinete

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class TelaEntradaLambda15(
    private val `$model`: AppViewModel,
    private val `$nome`: MutableState<String>,
    private val `$email`: MutableState<String>,
    private val `$senha`: MutableState<String>,
    private val `$scope`: CoroutineScope,
    private val `$modo`: MutableState<Modo>,
    private val `$aviso`: MutableState<String>,
    private val `$codigo`: MutableState<String>
) : () -> Any? {
  /**
   * Each call passes the holders themselves rather than their values, so the callee sees their
   * contents at call time.
   */
  override operator fun invoke(): Any? = telaEntradaLambda15(`$model`, `$nome`, `$email`, `$senha`, `$scope`, `$modo`, `$aviso`, `$codigo`)
}
