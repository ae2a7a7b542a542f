package com.mivania.patinete

import java.util.UUID

/** Gera um id novo em UUID (string). */
fun novoId(): String = UUID.randomUUID().toString()

/** Agora em epoch millis. */
fun agora(): Long = System.currentTimeMillis()
