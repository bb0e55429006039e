/*
 * Adapts a few one-argument calls to the DownloadTarget interface, with kind, fixed at
 * construction, choosing which one runs. Kind 0 ignores its argument and returns
 * Defaults.INSTANCE. Kind 3 hands a CoroutineOwner to DebugProbesImpl.b. Any kind above 3 or below
 * 0 returns a Boolean telling whether the argument is null.
 */
package app.ui;

import base.Defaults;
import functions.DownloadTarget;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.debug.internal.DebugProbesImpl;

/** Small one-argument functions selected by {@code kind}. */
public final class CoroutineFunction implements DownloadTarget {
    public final int kind;

    public CoroutineFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object obj) {
        switch (kind) {
            case 0:
                return Defaults.INSTANCE;
            case 1:
                return ((CoroutineDispatcher.Key) null).a((CoroutineContext.Element) obj);
            case 2:
                return ((ExecutorCoroutineDispatcher.Key) null).a((CoroutineContext.Element) obj);
            case 3:
                return DebugProbesImpl.b((DebugProbesImpl.CoroutineOwner) obj);
            default:
                return obj == null;
        }
    }
}
