// Stands in for the host platform: the tabs of the editor area.
package com.intellij.ui.tabs.impl;

public class JBEditorTabs extends JBTabsImpl {
}
