// Stand-in for io.realm.annotations: Realm's native library is Android-only; only the annotations the app uses.
package io.realm.annotations

/** Marks the field that keys stored objects: storing an object replaces the one with the same key. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey

/** Marks a field that may not hold null. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Required
