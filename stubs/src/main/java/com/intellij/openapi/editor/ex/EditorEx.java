// Stands in for the host platform: the editor's extended interface (declared in Java so that both getScrollPane() and scrollPane read it).
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;

import javax.swing.JScrollPane;

public interface EditorEx extends Editor {
  JScrollPane getScrollPane();
}
