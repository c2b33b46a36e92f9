// Stand-in for io.realm.Realm: its native library is Android-only; only the members the app calls. Rows are kept in memory for the process.
package io.realm

import io.realm.annotations.PrimaryKey
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class Realm private constructor() {
    private var closed = false

    fun interface Transaction {
        fun execute(realm: Realm)

        fun interface OnSuccess {
            fun onSuccess()
        }
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> {
        check(!closed) { "This Realm instance has already been closed" }
        return RealmQuery(clazz)
    }

    /** Writers take turns: a transaction holds the store until it is committed. */
    fun beginTransaction() = lock.lock()

    fun commitTransaction() = lock.unlock()

    /** Runs [transaction] in a transaction on the calling thread, then [onSuccess]. */
    fun executeTransactionAsync(transaction: Transaction, onSuccess: Transaction.OnSuccess) {
        beginTransaction()
        try {
            transaction.execute(this)
        } finally {
            commitTransaction()
        }
        onSuccess.onSuccess()
    }

    /** Stores each object, replacing the stored one with the same @PrimaryKey. */
    fun insertOrUpdate(objects: Collection<RealmObject>) {
        // No open transaction is needed here, while Realm throws IllegalStateException for writes
        // made outside one.
        objects.forEach { table(it.javaClass)[primaryKey(it)] = it }
    }

    fun close() {
        closed = true
    }

    companion object {
        private val lock = ReentrantLock()
        private val tables = HashMap<Class<*>, LinkedHashMap<Any, RealmObject>>()

        @JvmStatic
        fun getDefaultInstance() = Realm()

        internal fun <R> locked(block: () -> R): R = lock.withLock(block)

        internal fun table(clazz: Class<*>) = tables.getOrPut(clazz) { LinkedHashMap() }

        internal fun primaryKey(obj: RealmObject): Any =
            obj.javaClass.declaredFields.firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
                ?.apply { isAccessible = true }?.get(obj) ?: obj
    }
}

class RealmQuery<E : RealmObject> internal constructor(private val clazz: Class<E>) {
    /**
     * These results are a copy taken at call time, while Realm's findAll results update live as
     * the data changes.
     */
    fun findAll() = Realm.locked { RealmResults(Realm.table(clazz).values.map { clazz.cast(it) }.toMutableList()) }

    fun count() = Realm.locked { Realm.table(clazz).size.toLong() }
}
