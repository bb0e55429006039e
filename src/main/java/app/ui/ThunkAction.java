package app.ui;

import app.data.ReleaseResponse;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Update actions of {@link ApkUpdater}, selected by {@code kind}. */
public final class ThunkAction implements Function0<Object> {
    /**
     * 0 and 1 pass the stored release to handleRelease with true and false. Any other value runs
     * the update. Every branch returns Unit.INSTANCE.
     */
    public final ApkUpdater host;

    public final int kind;

    public ThunkAction(ApkUpdater host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0: {
                ReleaseResponse release = this.host.release;
                // When no release is stored, kinds 0 and 1 do nothing.
                if (release != null) {
                    this.host.handleRelease(release, true);
                }
                return Unit.INSTANCE;
            }
            case 1: {
                ReleaseResponse release = this.host.release;
                if (release != null) {
                    this.host.handleRelease(release, false);
                }
                return Unit.INSTANCE;
            }
            default:
                this.host.runUpdate();
                return Unit.INSTANCE;
        }
    }
}
