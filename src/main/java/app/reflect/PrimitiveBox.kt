package app.reflect

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass

// Boxed wrapper class for a primitive class, the class itself otherwise
@Suppress("UNCHECKED_CAST")
val <T : Any> KClass<T>.javaObjectType: Class<T> get() = boxed((this as ClassBasedDeclarationContainer).jClass as Class<T>)

// Kept out of the KClass extension, where `java.lang` would read `java` as the receiver's `java` property
@Suppress("UNCHECKED_CAST")
private fun <T> boxed(jClass: Class<T>): Class<T> = if (jClass.isPrimitive) when(jClass.name) {
    "boolean" -> java.lang.Boolean::class.java as Class<T>
    "byte" -> java.lang.Byte::class.java as Class<T>
    "char" -> java.lang.Character::class.java as Class<T>
    "short" -> java.lang.Short::class.java as Class<T>
    "int" -> java.lang.Integer::class.java as Class<T>
    "float" -> java.lang.Float::class.java as Class<T>
    "long" -> java.lang.Long::class.java as Class<T>
    "double" -> java.lang.Double::class.java as Class<T>
    "void" -> java.lang.Void::class.java as Class<T>
    else -> jClass
}  else jClass
