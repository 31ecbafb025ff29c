// Stands in for the host platform: syntax highlighters (the plain one highlights nothing).
package com.intellij.openapi.fileTypes

interface SyntaxHighlighter

class PlainSyntaxHighlighter : SyntaxHighlighter
