/*
 * Maps a KClass to its Java Class but never returns a primitive class, so Int::class gives
 * java.lang.Integer rather than int.
 */
package app.util

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
public val <T : Any> KClass<T>.java: Class<T>
   get() {
      // The cast assumes the KClass implementation is a ClassBasedDeclarationContainer; any other
      // implementation throws ClassCastException here.
      val jClass: Class<*> = (this as ClassBasedDeclarationContainer).jClass
      if (!jClass.isPrimitive) {
         return jClass as Class<T>
      } else {
         // Primitive classes are replaced by their boxed counterparts.
         val boxed: Class<*> = when (jClass.name) {
            "long" -> Long::class.javaObjectType
            "short" -> Short::class.javaObjectType
            "int" -> Int::class.javaObjectType
            "byte" -> Byte::class.javaObjectType
            "double" -> Double::class.javaObjectType
            "void" -> Void::class.javaObjectType
            "float" -> Float::class.javaObjectType
            "char" -> Char::class.javaObjectType
            "boolean" -> Boolean::class.javaObjectType
            else -> jClass
         }

         // For example, jClass.name "int" selects Integer, and a name outside the list keeps
         // jClass unchanged.
         return boxed as Class<T>
      }
   }
