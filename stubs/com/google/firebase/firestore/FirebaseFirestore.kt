/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), which no registry here serves: a
 * small working in-memory database, one for each FirebaseApp, with the calls this app makes.
 * Documents are kept as maps (objects are written as maps of their fields, see ObjectMapping.kt);
 * snapshot listeners get the current result at once and again after each write that changes it.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.StandInInstance
import java.util.UUID

class FirebaseFirestore private constructor() {

    private val documents = LinkedHashMap<String, Map<String, Any?>>()
    private val listeners = mutableListOf<SnapshotListener>()

    private class SnapshotListener(val query: Query, val listener: EventListener<QuerySnapshot>) {
        var delivered: List<DocumentSnapshot>? = null
    }

    // There is no local cache to configure.
    fun setFirestoreSettings(settings: FirebaseFirestoreSettings) {}

    fun collection(path: String) = CollectionReference(this, path)

    internal fun read(path: String): Map<String, Any?>? = synchronized(this) { documents[path] }

    /** Replaces the document at [path] by what [change] makes of the current data (null: none). */
    internal fun write(path: String, change: (Map<String, Any?>?) -> Map<String, Any?>): Task<Void> {
        try {
            synchronized(this) { documents[path] = change(documents[path]) }
        } catch (e: FirebaseFirestoreException) {
            return Tasks.forException(e)
        }
        // Listeners run here on the writer's thread before the task returns; real Firestore calls
        // them later, on the main thread by default.
        notifyListeners()
        return Tasks.forResult(null)
    }

    /** As in Firestore, documents without the ordering field are left out of an ordered query. */
    internal fun run(query: Query): List<DocumentSnapshot> {
        val docs = synchronized(this) {
            documents.filterKeys { it.substringBeforeLast('/') == query.path }
                .map { (path, data) -> DocumentSnapshot(path.substringAfterLast('/'), data) }
        }.filter { doc -> query.filters.all { (field, value) -> doc.data!![field] == value } }
        val (field, direction) = query.order ?: return docs
        @Suppress("UNCHECKED_CAST")
        val ordered = docs.filter { it.data!![field] != null }.sortedBy { it.data!![field] as Comparable<Any> }
        return if (direction == Query.Direction.DESCENDING) ordered.reversed() else ordered
    }

    internal fun listen(query: Query, listener: EventListener<QuerySnapshot>): ListenerRegistration {
        val entry = SnapshotListener(query, listener)
        synchronized(this) { listeners += entry }
        notifyListeners()
        return ListenerRegistration { synchronized(this) { listeners -= entry } }
    }

    private fun notifyListeners() {
        for (entry in synchronized(this) { listeners.toList() }) {
            val docs = run(entry.query)
            if (docs == entry.delivered) continue
            entry.delivered = docs
            entry.listener.onEvent(QuerySnapshot(docs), null)
        }
    }

    companion object {
        private val instance = StandInInstance { FirebaseFirestore() }

        @JvmStatic
        fun getInstance() = instance.get()
    }
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    internal val filters: List<Pair<String, Any?>> = emptyList(),
    internal val order: Pair<String, Direction>? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?) = Query(db, path, filters + (field to normalize(value)), order)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) = Query(db, path, filters, field to direction)

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>) = db.listen(this, listener)
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document() = document(UUID.randomUUID().toString().replace("-", "").take(20))

    fun document(id: String) = DocumentReference(db, "$path/$id")
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(path: String) = CollectionReference(db, "${this.path}/$path")

    /**
     * Completes at once from memory; real Firestore reads asynchronously from the server or cache.
     */
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(id, db.read(path)))

    /** Replaces the document with a map or with an object's fields. */
    fun set(data: Any): Task<Void> = db.write(path) { toMap(data) }

    fun update(field: String, value: Any): Task<Void> = update(mapOf(field to value))

    /** Changes the given fields only; fails when the document does not exist. */
    fun update(data: Map<String, Any>): Task<Void> = db.write(path) { current ->
        current ?: throw FirebaseFirestoreException("NOT_FOUND: No document to update: $path")
        // Keys are taken whole here; Firestore's update reads a dotted key as a path into nested
        // maps.
        current + data.mapValues { (field, value) ->
            if (value is FieldValue) value.applyTo(current[field]) else normalize(value)
        }
    }
}

class DocumentSnapshot internal constructor(val id: String, private val fields: Map<String, Any?>?) {
    /** The stored fields; a field may hold null, as in Firestore. */
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = fields as Map<String, Any>?

    fun exists() = fields != null

    fun getLong(field: String) = (fields?.get(field) as Number?)?.toLong()

    fun getString(field: String) = fields?.get(field) as String?

    fun <T> toObject(valueType: Class<T>): T? = fields?.let { toObject(it, valueType, id) }

    override fun equals(other: Any?) = other is DocumentSnapshot && other.id == id && other.fields == fields

    override fun hashCode() = id.hashCode()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    fun <T> toObjects(valueType: Class<T>): List<T> = documents.map { it.toObject(valueType)!! }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)

abstract class FieldValue internal constructor() {
    internal abstract fun applyTo(current: Any?): Any?

    private class ArrayUnion(val elements: List<Any?>) : FieldValue() {
        override fun applyTo(current: Any?): Any? {
            val array = (current as? List<*>).orEmpty()
            return array + elements.filter { it !in array }
        }
    }

    companion object {
        /** Adds each element to the array field unless an equal element is there. */
        @JvmStatic
        fun arrayUnion(vararg elements: Any): FieldValue = ArrayUnion(elements.map(::normalize))
    }
}

class FirebaseFirestoreSettings private constructor() {
    class Builder {
        fun setLocalCacheSettings(settings: PersistentCacheSettings) = this

        fun build() = FirebaseFirestoreSettings()
    }
}

class PersistentCacheSettings private constructor() {
    class Builder {
        fun build() = PersistentCacheSettings()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

fun firestoreSettings(init: FirebaseFirestoreSettings.Builder.() -> Unit) =
    FirebaseFirestoreSettings.Builder().apply(init).build()
