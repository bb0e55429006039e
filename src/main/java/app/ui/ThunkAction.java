package app.ui;

import app.data.ReleaseResponse;
import base.Defaults;
import functions.Function0;

/** Update actions of {@link CacheLoader}, selected by {@code kind}. */
public final class ThunkAction implements Function0 {
    /**
     * 0 and 1 pass the stored release to handleRelease with true and false. Any other value runs
     * the update. Every branch returns Defaults.INSTANCE.
     */
    public final CacheLoader host;

    public final int kind;

    public ThunkAction(CacheLoader host, int kind) {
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
                return Defaults.INSTANCE;
            }
            case 1: {
                ReleaseResponse release = this.host.release;
                if (release != null) {
                    this.host.handleRelease(release, false);
                }
                return Defaults.INSTANCE;
            }
            default:
                this.host.runUpdate();
                return Defaults.INSTANCE;
        }
    }
}
