/*
 * Checked exception whose wrapping constructor keeps only the cause's message.
 */
package telnovo.util;

public class MyException extends Exception {
	public MyException() {
		super();
	}
	public MyException(String msg) {
		super(msg);
	}
	public MyException(Exception e) {
		super(e.getMessage());
	}
}
