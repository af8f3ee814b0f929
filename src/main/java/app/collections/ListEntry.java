/*
 * Holds one key and value of a doubly linked list, with next and previous links left public for
 * the list to set. Equality, hash and text come from key and value alone and ignore the links.
 */
package app.collections;

import java.util.Objects;

/**
 * One linked entry of a ListenerLinkedMap; equal to another with the same key and value.
 */
public final class ListEntry {
    public final Object key;
    public final Object value;
    public ListEntry next;
    public ListEntry previous;

    public ListEntry(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this)
            return true;
        if (!(other instanceof ListEntry))
            return false;
        ListEntry entry = (ListEntry) other;
        // A null key throws here, while a null value is compared and hashed through Objects.
        return key.equals(entry.key) && Objects.equals(value, entry.value);
    }

    @Override
    public final int hashCode() {
        return key.hashCode() ^ Objects.hashCode(value);
    }

    @Override
    public final String toString() {
        return key + "=" + value;
    }
}
