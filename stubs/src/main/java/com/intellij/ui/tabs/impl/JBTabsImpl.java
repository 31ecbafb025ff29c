// Stands in for the host platform: tabbed panes, among them the editor tabs.
package com.intellij.ui.tabs.impl;

import javax.swing.JTabbedPane;

public class JBTabsImpl extends JTabbedPane {
  public int getBorderThickness() {
    return 1;
  }
}
