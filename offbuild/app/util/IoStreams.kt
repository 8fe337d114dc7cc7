/*
 * Stream helpers that copy an InputStream in 8192-byte chunks. readBytes collects everything
 * through copyTo into memory.
 */
package app.util

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

public fun InputStream.copyTo(out: OutputStream) {
   val buffer: ByteArray = ByteArray(8192)

   while (true) {
      val read: Int = read(buffer)
      if (read < 0) {
         return
      }

      out.write(buffer, 0, read)
   }
}

public fun InputStream.readBytes(): ByteArray {
   // The starting capacity is available() when that is larger, so a known-size stream rarely needs
   // the buffer to grow.
   val output: ByteArrayOutputStream = ByteArrayOutputStream(
      maxOf(8192, available())
   )
   copyTo(output)
   val bytes: ByteArray = output.toByteArray()
   return bytes
}
