/*
 * Contract for objects that ThreadTransaction commits or rolls back together.
 */
package telnovo.transaction;

public interface Transactional {
	public void commit();
	public void rollback();
}
