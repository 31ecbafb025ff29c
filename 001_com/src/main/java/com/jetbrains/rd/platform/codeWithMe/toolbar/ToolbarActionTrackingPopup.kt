package com.jetbrains.rd.platform.codeWithMe.toolbar

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import java.awt.Component
import java.awt.Point
import javax.swing.JComponent

/** Opens the plug-in's popup under a toolbar button and keeps track of it. */
class ToolbarActionTrackingPopup : Disposable {
  fun assignTo(presentation: Presentation, position: (Component) -> Point): Unit =
    throw NotImplementedError("001_com: toolbar access button and its popup work")

  fun show(dataContext: DataContext, component: JComponent): Unit =
    throw NotImplementedError("001_com: toolbar access button and its popup work")

  override fun dispose() {}
}
