package com.jetbrains.codeWithMe.model

import java.lang.reflect.Field
import java.lang.reflect.Method

// Members that the code names only by a numeric id: which member an id means is not known here, so every id is refused
object MemberResolver {
  /**
   * Every call throws, whatever the id and key.
   */
  fun resolveField(id: Long, key: Long): Field = throw NoSuchFieldException("no field is known for id $id")

  fun resolveMethod(id: Long, key: Long): Method = throw NoSuchMethodException("no method is known for id $id")

  fun noArgs(): Array<out Any?> = emptyArray()

  fun args(vararg arguments: Any?): Array<out Any?> = arguments
}

object ReflectiveInvoker {
  /**
   * The seed goes through as the key, so this fails just as MemberResolver does.
   */
  fun resolveMethod(id: Long, seed: Long): Method = MemberResolver.resolveMethod(id, seed)

  fun packArguments(vararg arguments: Any?): Array<out Any?> = arguments
}
