/*
 * Stores extras in one map keyed by each entry's key, so each key holds at most one entry and a
 * later write replaces an earlier one. Reads cast the stored value back to the key's type.
 */
package org.jetbrains.kotlin.tooling.core

import java.io.Serializable

class MutableExtrasImpl(initialEntries: Iterable<Extras.Entry<*>> = emptyList()) : AbstractExtras(), MutableExtras, Serializable {
    private val extras = mutableMapOf<Extras.Key<*>, Extras.Entry<*>>()

    /**
     * Returns a fresh copy, so later changes to this object do not show up in a set already handed
     * out.
     */
    override val keys: Set<Extras.Key<*>> get() = extras.keys.toSet()
    override val entries: Set<Extras.Entry<*>> get() = extras.values.toSet()
    override val size: Int get() = extras.size
    override fun isEmpty(): Boolean = extras.isEmpty()

    init {
        // If two initial entries share a key, the later one wins.
        initialEntries.forEach { e -> extras[e.key] = e }
    }

    override fun <T : Any> set(key: Extras.Key<T>, value: T): T? = put(Extras.Entry(key, value))

    override fun <T : Any> put(entry: Extras.Entry<T>): T? {
        val value: Extras.Entry<*>? = extras.put(entry.key, entry)
        // Returns the replaced value, or null when the key was new.
        return value?.let { it.value as T }
    }

    override fun putAll(from: Iterable<Extras.Entry<*>>) {
        // Within `from`, the last entry for a duplicated key wins before merging.
        extras.putAll(from.associateBy { it.key })
    }

    override fun <T : Any> get(key: Extras.Key<T>): T? {
        return extras[key]?.let { it.value as T }
    }

    override fun <T : Any> remove(key: Extras.Key<T>): T? {
        return extras.remove(key)?.let { it.value as T }
    }

    override fun clear() {
        extras.clear()
    }

    companion object {
        private const val serialVersionUID = 0L
    }
}
