// Stands in for the host platform: tabbed panes, among them the editor tabs.
package com.intellij.ui.tabs.impl

import javax.swing.JTabbedPane

open class JBTabsImpl : JTabbedPane() {
  fun getBorderThickness(): Int = 1
}

class JBEditorTabs : JBTabsImpl()
