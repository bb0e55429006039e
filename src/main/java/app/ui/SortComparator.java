package app.ui;

import app.data.SourceEntity;
import base.CacheAndProxy;
import base.CacheEntry;
import util.ActiveAccount;

import java.util.Comparator;

/** Comparators selected by {@code kind}; most of them sort in descending order. */
public final class SortComparator implements Comparator {
    /**
     * 0: CacheEntry.second descending. 1: CacheEntry.third ascending. 2: CacheAndProxy.second
     * descending. 3: CacheEntry.second descending. 4 or any other value: sortKey descending.
     * Elements must have the type their kind casts to.
     */
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        switch (kind){ case 0: return ActiveAccount.compareValues((Long) ((CacheEntry) rhs).second, (Long) ((CacheEntry) lhs).second); case 1: return ActiveAccount.compareValues((Long) ((CacheEntry) lhs).third, (Long) ((CacheEntry) rhs).third); case 2: return ActiveAccount.compareValues((Integer) ((CacheAndProxy) rhs).second, (Integer) ((CacheAndProxy) lhs).second); case 3: return ActiveAccount.compareValues((Comparable) ((CacheEntry) rhs).second, (Comparable) ((CacheEntry) lhs).second); case 4: default: return ActiveAccount.compareValues(((SourceEntity) rhs).sortKey(), ((SourceEntity) lhs).sortKey()); }
    }
}
