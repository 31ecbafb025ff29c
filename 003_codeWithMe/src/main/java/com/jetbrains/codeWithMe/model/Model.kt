package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap
import java.awt.Color

/** A user of the session: its number in the session, the client id of its connection and its name. */
data class RdUserModel(val id: Int, val clientIdValue: String, val name: String)

/** A user's caret as others see it: whether it shows, its colour (else the user's), whether the name shows, and where. */
data class RemoteCaretData(val user: RdUserModel, val isVisible: Boolean, val color: Color?, val isNameVisible: Boolean,
                           val nameOffset: Int, val isFocused: Boolean)

/** The kind of a forwarded port. */
enum class RdPortType { TCP, UDP }

enum class RdSuspendPolicy { ALL, THREAD, NONE }

/** A breakpoint as the session shares it; its properties follow the breakpoint both ways. */
abstract class CWMBreakpointModelBase(val id: String, val typeId: String) {
  val isEnabled = Property(true)
  val suspendPolicy = Property(RdSuspendPolicy.ALL)
  val condition = Property<String?>(null)
  var isBound = false
    private set

  /** Binds the model to the session for good. */
  fun bindEternal() {
    isBound = true
  }
}

class CWMLineBreakpointModel(val file: RdFileId, val line: Int, id: String, typeId: String) : CWMBreakpointModelBase(id, typeId) {
  override fun toString() = "$typeId at ${file.value}:$line (enabled ${isEnabled.value}, ${suspendPolicy.value}, condition ${condition.value})"
}

/** The session's breakpoints by id. */
class CodeWithMeBreakpointsModel {
  val breakpoints = ViewableMap<String, CWMBreakpointModelBase>()
}

val IProtocol.codeWithMeBreakpointsModel: CodeWithMeBreakpointsModel
  get() = getOrCreateExtension(CodeWithMeBreakpointsModel::class) { CodeWithMeBreakpointsModel() }
