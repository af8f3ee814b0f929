/*
 * Iterates the map's nodes from head by following the next link of the node it last returned. When
 * that node is removed, it steps back to the predecessor, so the next call continues with the node
 * after it, or restarts at head when there is no predecessor.
 */
package app.collections;

import java.util.Iterator;

public final class StartIterator extends IteratorBase implements Iterator {
    public ListEntry current;
    public boolean atStart;
    public final ListenerLinkedMap map;

    public StartIterator(ListenerLinkedMap map) {
        this.map = map;
        this.atStart = true;
    }

    @Override
    public final void onRemoved(ListEntry node) {
        if (node == this.current) {
            this.current = this.current.previous;
            this.atStart = this.current == null;
        }
    }

    @Override
    public final boolean hasNext() {
        if (atStart)
            return map.head != null;
        return  current != null && current.next != null;
    }

    @Override
    public final Object next() {
        if (atStart) {
            atStart = false;
            current = map.head;
        } else {
            current = current != null ? current.next : null;
        }
        return current;
    }
}
