package app.ui;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Updates {@link GroupHolder}'s list and then the empty state of {@link SourcesFragment}. */
public final class PlayerStateFunction implements Function1<Object, Object> {
    /**
     * 0 expects a Pair whose first value is a Number. Any other value ignores the
     * argument.
     */
    public final int kind;
    public final GroupHolder adapter;
    public final SourcesFragment controller;

    public PlayerStateFunction(GroupHolder adapter, SourcesFragment controller, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.controller = controller;
    }

    @Override
    public Object invoke(Object macro) {
        switch (kind) {
            case 0: {
                // The pair's first value is the index of the removed item.
                int targetIndex = ((Number) ((Pair<?, ?>) macro).getFirst()).intValue();
                GroupHolder listAdapter = adapter;
                // The notification is posted, so updateEmptyState below runs before the list is
                // told about the change.
                listAdapter.recyclerView.post(new RecyclerScrollTask(listAdapter, targetIndex, RecyclerScrollTask.ANIMATE_REMOVE));
                controller.updateEmptyState();
                break;
            }
            default: {
                GroupHolder groupAdapter = adapter;
                groupAdapter.recyclerView.post(new AdapterRefreshTask(groupAdapter, 0));
                controller.updateEmptyState();
                break;
            }
        }
        // Every kind returns Unit.INSTANCE.
        return Unit.INSTANCE;
    }
}
