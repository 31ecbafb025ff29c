package com.jetbrains.rd.ide.model

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

object ModelBootstrap {
  @JvmStatic
  fun bootstrap(lookup: MethodHandles.Lookup, name: String, type: MethodType): CallSite =
    throw NotImplementedError("001_com: strict-access confirmation works")
}
