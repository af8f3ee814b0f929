/*
 * Walks a chain of ListEntry nodes from a start node up to and including an end node, head to tail
 * or tail to head. The owning list calls onRemoved before it unlinks a node, so the iterator can
 * move its next and end pointers off that node while the node's links still hold.
 */
package app.collections;

import java.util.Iterator;

public final class DirectionalIterator extends IteratorBase implements Iterator {
    public ListEntry end;
    public ListEntry next;
    // 0 walks from head to tail, any other value from tail to head
    public final int direction;

    public DirectionalIterator(ListEntry entry, ListEntry end, int direction) {
        this.direction = direction;
        this.end = end;
        this.next = entry;
    }

    @Override
    public final void onRemoved(ListEntry entry) {
        // When the removed node is both the next and the end, nothing is left to visit, so both
        // are cleared and the checks below no longer match.
        if (this.end == entry && entry == next) {
            this.next = null;
            this.end = null;
        }
        if (this.end == entry)
            this.end = direction == 0 ? end.previous : end.next;
        if (this.next == entry)
            this.next = this.next == this.end || this.end == null ? null : nextNode(this.next);
    }

    public final ListEntry nextNode(ListEntry node) {
        return this.direction == 0 ? node.next : node.previous;
    }

    @Override
    public final boolean hasNext() {
        return next != null;
    }


    @Override
    public final Object next() {
        ListEntry result = next;
        // Returning the end node sets next to null, so the end is inclusive.
        next = this.next == end || end == null ? null : nextNode(next);
        return result;
    }
}
