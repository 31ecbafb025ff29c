package com.jetbrains.rd.platform.codeWithMe.blockmap.misc

import java.util.zip.Inflater

/** Inflates zlib-compressed [input] into [output], which has the unpacked size. */
fun decompress(input: ByteArray, output: ByteArray) {
  val inflater = Inflater()
  try {
    inflater.setInput(input)
    val length = inflater.inflate(output)
    check(length == output.size && inflater.finished()) { "Unpacked $length bytes, not ${output.size}" }
  } finally {
    inflater.end()
  }
}
