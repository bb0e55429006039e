/*
 * Ends the process by its own pid, and calls System.exit(0) only if that call returns.
 */
package app.ui;

/** Kills the app's process. */
public final class ProcessKillTask implements Runnable {
    @Override
    public void run() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
}
