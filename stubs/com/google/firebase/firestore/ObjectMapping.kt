/*
 * Part of the Firestore stand-in (see FirebaseFirestore.kt): how values are stored and how the
 * app's model classes are written as maps of their fields and made again from stored maps.
 * Whole numbers are kept as Long and others as Double, as Firestore keeps them; Timestamps stay.
 */
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

/** A stored document: a map as given, or an object's fields but its @DocumentId. */
@Suppress("UNCHECKED_CAST")
internal fun toMap(value: Any) = normalize(value) as Map<String, Any?>

internal fun normalize(value: Any?): Any? = when (value) {
    null, is String, is Boolean, is FieldValue, is Timestamp -> value
    is Int, is Long, is Short, is Byte -> (value as Number).toLong()
    is Number -> value.toDouble()
    is Map<*, *> -> value.entries.associate { (key, item) -> key.toString() to normalize(item) }
    is Collection<*> -> value.map(::normalize)
    else -> fieldsOf(value.javaClass).filter { !it.isAnnotationPresent(DocumentId::class.java) }
        .associate { it.name to normalize(it.get(value)) }
}

/** Builds [type] through its no-argument constructor and sets the fields that [data] holds. */
internal fun <T> toObject(data: Map<String, Any?>, type: Class<T>, id: String?): T {
    val result = type.getDeclaredConstructor().newInstance()
    for (field in fieldsOf(type)) {
        when {
            field.isAnnotationPresent(DocumentId::class.java) -> field.set(result, id)
            field.name in data -> field.set(result, convert(data[field.name], field.genericType))
        }
    }
    return result
}

/**
 * Reads only this class's own fields, private ones included, unlike Firestore, which maps through
 * getters, setters and public fields, inherited ones too.
 */
private fun fieldsOf(type: Class<*>): List<Field> =
    type.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
        .onEach { it.isAccessible = true }

@Suppress("UNCHECKED_CAST")
private fun convert(value: Any?, type: Type): Any? = when {
    value == null -> null
    type is WildcardType -> convert(value, type.upperBounds[0])
    type is ParameterizedType && type.rawType == List::class.java ->
        (value as List<*>).map { convert(it, type.actualTypeArguments[0]) }
    type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
    type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
    type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> (value as Number).toLong()
    value is Map<*, *> && type is Class<*> && !type.isAssignableFrom(Map::class.java) ->
        toObject(value as Map<String, Any?>, type, null)
    else -> value
}

/** Marks the property that toObject fills with the document's id; it is not written. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class DocumentId
