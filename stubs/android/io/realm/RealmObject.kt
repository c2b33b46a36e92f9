// Stand-in for io.realm.RealmObject: Realm's native library is Android-only; the base class of stored models.
package io.realm

/**
 * Empty, unlike Realm's RealmObject, which offers isValid, deleteFromRealm and change listeners.
 */
abstract class RealmObject
