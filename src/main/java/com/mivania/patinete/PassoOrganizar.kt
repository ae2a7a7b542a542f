/*
 * Lists the organizing steps in declaration order, with FOTO_ANTES coming before FOTO_DEPOIS.
 */
package com.mivania.patinete

enum class PassoOrganizar { INICIO, FOTO_ANTES, ARRUMANDO, FOTO_DEPOIS }
