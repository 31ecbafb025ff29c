/*
 * Access levels a session can grant: an overall mode, then levels for files, terminal, running and
 * tool windows.
 */
package com.jetbrains.rd.platform.codeWithMe.permissions

enum class PermissionsMode { READ_ONLY, EDIT_FILES, FULL_ACCESS, CUSTOM }

enum class FileAccessLevel { READ, WRITE }

enum class TerminalAccessLevel { NONE, READ, WRITE }

enum class RunAccessLevel { NONE, RUN }

enum class ToolWindowAccessLevel { NONE, READ, WRITE }
