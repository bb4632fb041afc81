/*
 * Keeps one transaction per thread, keyed by thread id in a static table. appendToCurrent
 * registers Transactional objects and creates the thread's entry if it has none. commitCurrent and
 * rollbackCurrent call commit or rollback on every registered object, then empty the set; if the
 * thread has no entry, they do nothing. The entry stays in the table afterward, so a later start
 * on the same thread returns false.
 */
package telnovo.transaction;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class ThreadTransaction {
	public static void rollbackCurrent() {
		ThreadTransaction tt = getInstance(false);
		if (tt!=null) {
			tt.rollback();
		}
	}

	public static void commitCurrent() {
		ThreadTransaction tt = getInstance(false);
		if (tt!=null) {
			tt.commit();
		}
	}

	public static void appendToCurrent(Transactional obj) {
		ThreadTransaction tt = getInstance(true);
		tt.append(obj);
	}

	private Set<Transactional> objects = new HashSet<Transactional>();

	private boolean append(Transactional obj) {
		// Re-appending the same object (by equals) adds nothing, and the false result reports
		// that, so each object is committed or rolled back once per round.
		if (objects.contains(obj)) {
			return false;
		}
		objects.add(obj);
		return true;
	}

	public static boolean start() {
		ThreadTransaction tt = getInstance(false);
		// An existing entry is not reset, and its registered objects are kept.
		if (tt ==null) {
			create();
			return true;
		}
		return false;
	}

	private void commit() {
		for (Transactional t: objects) {
			t.commit();
		}
		// Clearing after the loop lets the next round start with no objects.
		objects.clear();
	}

	private void rollback() {
		for (Transactional t: objects) {
			t.rollback();
		}
		objects.clear();
	}

	private static Hashtable<Long, ThreadTransaction> instances = new Hashtable<Long, ThreadTransaction>();

	private static ThreadTransaction getInstance(boolean create) {
		ThreadTransaction result = instances.get(Thread.currentThread().getId());
		if (create && result==null) {
			result = create();
		}
		return result;
	}

	private static ThreadTransaction create() {
		ThreadTransaction result = new ThreadTransaction();
		instances.put(Thread.currentThread().getId(), result);
		return result;
	}
}
