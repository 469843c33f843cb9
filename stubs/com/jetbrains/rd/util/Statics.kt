// Stand-in for the rd library's statics (not the library itself): a stack of values per type.
package com.jetbrains.rd.util

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque

interface ILoggerFactory

class Statics<T : Any> private constructor() {
  private val values = ConcurrentLinkedDeque<T>()

  fun push(value: T) {
    values.push(value)
  }

  companion object {
    private val byType = ConcurrentHashMap<Class<*>, Statics<*>>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> of(type: Class<T>): Statics<T> = byType.computeIfAbsent(type) { Statics<T>() } as Statics<T>

    inline fun <reified T : Any> of(): Statics<T> = of(T::class.java)
  }
}
