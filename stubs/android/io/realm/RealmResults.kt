// Stand-in for io.realm.RealmResults: Realm's native library is Android-only; only the members the app calls.
package io.realm

class RealmResults<E : RealmObject> internal constructor(private val rows: MutableList<E>) : List<E> by rows {
    /** Deletes these rows from the store; call it inside a transaction. */
    fun deleteAllFromRealm() {
        // Runs without any transaction check and returns nothing, unlike Realm, which throws
        // outside a write transaction and returns a Boolean.
        rows.forEach { Realm.table(it.javaClass).remove(Realm.primaryKey(it)) }
        rows.clear()
    }
}
