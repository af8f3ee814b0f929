package app.collections;

import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * Doubly linked list of entries; live iterators are held weakly and told of each removal.
 */
public class ListenerLinkedMap implements Iterable {
    public int size;
    /**
     * Weak keys drop an iterator once nothing else refers to it.
     */
    public final WeakHashMap iterators;
    public ListEntry head;
    public ListEntry tail;

    public ListenerLinkedMap() {
        this.iterators = new WeakHashMap();
        this.size = 0;
    }

    /**
     * Linear search from the head, comparing with equals on the stored key.
     */
    public ListEntry findNode(Object key) {
        for(ListEntry node = this.head; node != null; node = node.next)
            if (node.key.equals(key))
                return node;
        return null;
    }

    /**
     * Returns the removed value, or null when the key is absent.
     */
    public Object remove(Object key) {
        ListEntry node = this.findNode(key);
        if (node == null) {
            return null;
        } else {
            --this.size;
            WeakHashMap<IteratorBase, Boolean> listeners = this.iterators;
            // let live iterators step past the removed node
            if (!listeners.isEmpty())
                for (IteratorBase iterator : listeners.keySet())
                    iterator.onRemoved(node);
            ListEntry previous = node.previous;
            ListEntry next;
            // Removing the head or tail moves that field to the neighbour.
            if (previous != null) {
                previous.next = node.next;
            } else {
                this.head = node.next;
            }
            next = node.next;
            if (next != null) {
                next.previous = node.previous;
            } else {
                this.tail = node.previous;
            }
            // The detached node keeps no links into the list.
            node.next = null;
            node.previous = null;
            return node.value;
        }
    }

    /**
     * Equal when sizes match and entries compare equal pairwise in head-to-tail order.
     */
    public final boolean equals(Object other) {
        if (other == this)
            return true;
        if (!(other instanceof ListenerLinkedMap))
            return false;
        ListenerLinkedMap object = (ListenerLinkedMap)other;
        if (this.size != object.size)
            return false;
        Iterator it0 = this.iterator();
        Iterator it1 = object.iterator();
        while (it0.hasNext() && it1.hasNext()) {
            Object object0 = it0.next();
            Object object1 = it1.next();
            if (object0 == null && object1 != null || object0 != null && !object0.equals(object1))
                return false;
        }
        return !it0.hasNext() && !it1.hasNext();
    }

    /**
     * Sum of entry hashes; order does not matter, and an empty list gives 0.
     */
    public final int hashCode() {
        Iterator it = iterator();
        int result = 0;
        while (it.hasNext())
            result += it.next().hashCode();
        return result;
    }

    /**
     * Every iterator is registered so removals can adjust it.
     */
    public final Iterator iterator() {
        DirectionalIterator iterator = new DirectionalIterator(head, tail, 0);
        this.iterators.put(iterator, false);
        return iterator;
    }

    /**
     * Entries are joined with ", " inside brackets; A and B give "[A, B]", empty gives "[]".
     */
    public final String toString() {
        StringBuilder result = new StringBuilder();
        result.append("[");
        Iterator it = this.iterator();
        while (it.hasNext()) {
            result.append(it.next().toString());
            if (it.hasNext())
                result.append(", ");
        }
        result.append("]");
        return result.toString();
    }
}
