/*
 * Small thread helpers: a daemon one-shot runner with an optional delay, a sleep that keeps the
 * interrupt flag, and a flag that a shutdown hook sets once the JVM starts exiting. The hook is
 * registered when the class loads.
 */
package telnovo.util;

public class Tools {

	private static volatile boolean shutingDown = false;

	static {
		// The volatile field lets any thread that calls shutingDown see the hook's write.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> shutingDown = true));
	}

	public interface MyRunnable extends Runnable {
	}

	//===========================================================================================================================
	// Roda o runnable uma vez, numa thread própria, depois de delay ms
	public static void runOnce(final Runnable r, final int delay, final String threadName) {
		Thread t = new Thread(() -> {
			if (delay > 0) {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					// An interrupt during the delay cancels the run.
					return;
				}
			}
			r.run();
		});
		if (threadName != null) {
			t.setName(threadName);
		}
		// A daemon thread, so a pending run never keeps the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	public static void runOnce(final Runnable r, final String threadName, final int delay) {
		runOnce(r, delay, threadName);
	}

	//===========================================================================================================================
	public static boolean shutingDown() {
		return shutingDown;
	}

	//===========================================================================================================================
	public static void sleepSeconds(int seconds) {
		try {
			// Multiplying by 1000L avoids int overflow; an interrupt ends the sleep early and is
			// flagged again for the caller.
			Thread.sleep(seconds * 1000L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	//===========================================================================================================================
	public static String getThreadName() {
		return Thread.currentThread().getName();
	}
}
