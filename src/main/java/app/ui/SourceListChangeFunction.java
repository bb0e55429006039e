package app.ui;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Updates {@link PlaylistSourceAdapter}'s list and then the empty state of {@link SourcesFragment}. */
public final class SourceListChangeFunction implements Function1<Object, Object> {
    /**
     * 0 expects a Pair whose first value is a Number. Any other value ignores the
     * argument.
     */
    public final int kind;
    public final PlaylistSourceAdapter adapter;
    public final SourcesFragment fragment;

    public SourceListChangeFunction(PlaylistSourceAdapter adapter, SourcesFragment fragment, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.fragment = fragment;
    }

    @Override
    public Object invoke(Object value) {
        switch (kind) {
            case 0: {
                // The pair's first value is the index of the removed item.
                int targetIndex = ((Number) ((Pair<?, ?>) value).getFirst()).intValue();
                // The notification is posted, so updateEmptyState below runs before the list is
                // told about the change.
                adapter.recyclerView.post(new RecyclerScrollTask(adapter, targetIndex, RecyclerScrollTask.ANIMATE_REMOVE));
                fragment.updateEmptyState();
                break;
            }
            default: {
                adapter.recyclerView.post(new AdapterRefreshTask(adapter, 0));
                fragment.updateEmptyState();
                break;
            }
        }
        // Every kind returns Unit.INSTANCE.
        return Unit.INSTANCE;
    }
}
