/*
 * Holds one file's metadata and writes it to a DataOutput as binary fields, turning the nullable
 * timestamp into an int via Manifest.DEFAULT.
 */
package com.jetbrains.rd.platform.codeWithMe.files

import java.io.DataOutput
import java.util.Date

data class FileInfo(
    val name: String,
    val path: String,
    val timestamp: Date?,
    val size: Int,
    val readOnly: Boolean,
    val id: Int
) {

    // Field order: id, name, path, encoded timestamp, size, readOnly
    fun write(out: DataOutput) =
        with(out) {
            writeInt(id)
            // writeUTF prefixes a two-byte length and throws UTFDataFormatException past 65535
            // encoded bytes; path has the same limit.
            writeUTF(name)
            writeUTF(path)
            writeInt(Manifest.DEFAULT.encodeDate(timestamp))
            writeInt(size)
            writeBoolean(readOnly)
        }

    companion object
}
