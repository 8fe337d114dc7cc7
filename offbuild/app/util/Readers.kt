/*
 * Reads a Reader to its end in 8192-char chunks into a StringWriter and returns the whole text;
 * the Reader is not closed.
 */
package app.util

import java.io.Reader
import java.io.StringWriter

public fun Reader.readText(): String {
   val writer: StringWriter = StringWriter()
   val buffer: CharArray = CharArray(8192)

   while (true) {
      val read: Int = read(buffer)
      if (read < 0) {
         val text: String = writer.toString()
         return text
      }

      writer.write(buffer, 0, read)
   }
}
