package dfs.process;

/**
 * A process runs until stop() is called; start() runs it on its own thread.
 */
public abstract class AbstractProcess implements Process {

	/**
	 * Volatile, so a stop() on another thread is seen by the running thread.
	 */
	private volatile boolean running = true;

	@Override
	public void start() {
		new Thread(this).start();
	}

	@Override
	public void stop() {
		running = false;
	}

	@Override
	public boolean isRunning() {
		return running;
	}
}
