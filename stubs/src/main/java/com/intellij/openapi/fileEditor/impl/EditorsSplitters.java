// Stands in for the host platform: the editor area's windows (declared in Java so that both getCurrentWindow() and currentWindow read it).
package com.intellij.openapi.fileEditor.impl;

public class EditorsSplitters {
  private final EditorWindow myWindow;

  public EditorsSplitters(EditorWindow window) {
    myWindow = window;
  }

  public EditorWindow getCurrentWindow() {
    return myWindow;
  }
}
