/*
 * Finds nodes by key with a HashMap lookup instead of the list's linear scan; remove unlinks
 * through the base class, then drops the key from the map.
 */
package app.collections;

import java.util.HashMap;

public final class EntryCache extends ListenerLinkedMap {
    public final HashMap map = new HashMap();

    public EntryCache() {
    }

    @Override
    public final ListEntry findNode(Object obj) {
        return (ListEntry)this.map.get(obj);
    }

    @Override
    public final Object remove(Object obj) {
        Object result = super.remove(obj);
        this.map.remove(obj);
        return result;
    }
}
