package com.jetbrains.rd.ide.model

import java.lang.invoke.CallSite
import java.lang.invoke.ConstantCallSite
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

/** Links the model's call sites by their type: a strings site, an exception site and a void site. */
object ModelBootstrap {
  @JvmStatic
  fun bootstrap(lookup: MethodHandles.Lookup, name: String, type: MethodType): CallSite {
    val rest = type.parameterList().drop(1).toTypedArray()
    val target = when (type.returnType()) {
      // the strings site only has to return a non-null array
      Array<String>::class.java -> MethodHandles.dropArguments(MethodHandles.constant(Array<String>::class.java, emptyArray<String>()),
                                                               0, type.parameterList())
      // the exception site hands the exception back
      RuntimeException::class.java -> MethodHandles.dropArguments(MethodHandles.identity(Any::class.java), 1, *rest).asType(type)
      // the void site does nothing
      else -> MethodHandles.empty(type)
    }
    return ConstantCallSite(target)
  }
}
