// Stands in for the host platform: the editors open in a project (declared in Java so that both getAllEditors() and allEditors read it).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl;
import com.intellij.openapi.project.Project;

public abstract class FileEditorManager {
  public abstract FileEditor getSelectedEditor();

  public abstract FileEditor[] getAllEditors();

  public static FileEditorManager getInstance(Project project) {
    return project.getService(FileEditorManagerImpl.class);
  }
}
