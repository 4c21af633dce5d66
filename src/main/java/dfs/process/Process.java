/*
 * A Runnable that also exposes start, stop and a running check.
 */
package dfs.process;

public interface Process extends Runnable {
    void start();
    void stop();
    boolean isRunning();
}
