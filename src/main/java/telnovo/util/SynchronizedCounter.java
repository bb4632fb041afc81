/*
 * Integer counter whose increment, decrement and toString each lock the instance for concurrent
 * threads.
 */
package telnovo.util;

public class SynchronizedCounter {
    int count = 0;

    public synchronized void increment() {
        count++;
    }

    public synchronized void decrement() {
        count--;
    }

    @Override
    public synchronized String toString() {
        return "" + count;
    }
}
