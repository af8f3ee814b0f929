package app.collections;

/**
 * A live iterator of a ListenerLinkedMap, told of each entry before it is unlinked.
 */
public abstract class IteratorBase {
    public abstract void onRemoved(ListEntry entry);
}
