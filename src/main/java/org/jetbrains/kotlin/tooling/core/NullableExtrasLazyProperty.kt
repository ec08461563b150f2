/*
 * Lazily computes a value for a receiver and caches it in the receiver's extras under this
 * property's key.
 */
package org.jetbrains.kotlin.tooling.core

import java.util.Optional
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

interface NullableExtrasLazyProperty<in Receiver : HasMutableExtras, out T : Any> : ExtrasProperty<Optional<@UnsafeVariance T>>,
    ReadOnlyProperty<Receiver, T?> {
    val factory: (Receiver) -> T?

    override fun getValue(thisRef: Receiver, property: KProperty<*>): T? {
        // The Optional wrapper lets a null factory result be cached and reused instead of being
        // recomputed.
        return thisRef.extras.getOrPut(key) { Optional.ofNullable(factory(thisRef)) }.orElse(null)
    }
}
