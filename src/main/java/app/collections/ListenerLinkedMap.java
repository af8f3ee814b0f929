/*
 * Doubly linked list of key/value ListEntry nodes with size, head and tail. Each iterator returned
 * by iterator() is recorded in a WeakHashMap, so removals can notify it, and discarded iterators
 * drop out of the map on their own. equals, hashCode and toString all walk the list through
 * iterator(), so each walk is registered as a listener too.
 */
package app.collections;

import java.util.Iterator;
import java.util.WeakHashMap;

public class ListenerLinkedMap implements Iterable {
    public int size;
    public final WeakHashMap iterators;
    public ListEntry head;
    public ListEntry tail;

    public ListenerLinkedMap() {
        this.iterators = new WeakHashMap();
        this.size = 0;
    }

    /**
     * Compares with key.equals from head onward; the first matching node wins when keys repeat.
     */
    public ListEntry findNode(Object key) {
        for(ListEntry node = this.head; node != null; node = node.next)
            if (node.key.equals(key))
                return node;
        return null;
    }

    /**
     * Returns the removed node's value, or null when no node has the key, so a null value and a
     * missing key look the same to the caller.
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
            // Unlinking comes after the notification because iterators read the node's previous
            // and next links inside onRemoved.
            ListEntry previous = node.previous;
            ListEntry next;
            if (previous != null) {
                previous.next = node.next;
            } else {
                // Removing the head moves head to its successor; the tail case below is the mirror
                // image.
                this.head = node.next;
            }
            next = node.next;
            if (next != null) {
                next.previous = node.previous;
            } else {
                this.tail = node.previous;
            }
            // Clearing the links keeps the detached node from reaching back into the list.
            node.next = null;
            node.previous = null;
            return node.value;
        }
    }

    public final boolean equals(Object other) {
        if (other == this)
            return true;
        if (!(other instanceof ListenerLinkedMap))
            return false;
        ListenerLinkedMap map = (ListenerLinkedMap)other;
        // Lists are equal only with the same size and element-wise equal entries in list order;
        // the final check also catches walks of different lengths.
        if (this.size != map.size)
            return false;
        Iterator mine = this.iterator();
        Iterator theirs = map.iterator();
        while (mine.hasNext() && theirs.hasNext()) {
            Object entry = mine.next();
            Object otherEntry = theirs.next();
            if (entry == null && otherEntry != null || entry != null && !entry.equals(otherEntry))
                return false;
        }
        return !mine.hasNext() && !theirs.hasNext();
    }

    /**
     * Sums element hash codes in list order.
     */
    public final int hashCode() {
        Iterator it = iterator();
        int result = 0;
        while (it.hasNext())
            result += it.next().hashCode();
        return result;
    }

    public final Iterator iterator() {
        // Walks head to tail inclusive; false is only a placeholder value, since the weak key is
        // what matters.
        DirectionalIterator iterator = new DirectionalIterator(head, tail, 0);
        this.iterators.put(iterator, false);
        return iterator;
    }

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
