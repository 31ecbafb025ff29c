// Stands in for the host platform's protocol model: the id of a file shared between host and guests.
package com.jetbrains.rd.ide.model

data class RdFileId(val value: String)
