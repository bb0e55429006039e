package app.ui;

import app.data.SourceEntity;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

/** Comparators selected by {@code kind}; most of them sort in descending order. */
public final class SortComparator implements Comparator {
    /**
     * 0: Triple.second descending. 1: Triple.third ascending. 2: Pair.second
     * descending. 3: Triple.second descending. 4 or any other value: sortKey descending.
     * Elements must have the type their kind casts to.
     */
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        switch (kind){ case 0: return ComparisonsKt.compareValues((Long) ((Triple<?, ?, ?>) rhs).getSecond(), (Long) ((Triple<?, ?, ?>) lhs).getSecond()); case 1: return ComparisonsKt.compareValues((Long) ((Triple<?, ?, ?>) lhs).getThird(), (Long) ((Triple<?, ?, ?>) rhs).getThird()); case 2: return ComparisonsKt.compareValues((Integer) ((Pair<?, ?>) rhs).getSecond(), (Integer) ((Pair<?, ?>) lhs).getSecond()); case 3: return ComparisonsKt.compareValues((Comparable) ((Triple<?, ?, ?>) rhs).getSecond(), (Comparable) ((Triple<?, ?, ?>) lhs).getSecond()); case 4: default: return ComparisonsKt.compareValues(((SourceEntity) rhs).sortKey(), ((SourceEntity) lhs).sortKey()); }
    }
}
