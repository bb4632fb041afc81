/*
 * Holds the state of one task run through Tools.runOnce: a running flag, an abort flag, a progress
 * message and a result. start marks the task running and passes the Runnable on under a name built
 * from the current thread name and the description. The task's code can report through setMessage
 * and setResult and check isAbort, while other code polls isRunning, getMessage and getResult. The
 * volatile fields make writes from one thread visible to readers in another.
 */
package telnovo.web;

import java.util.Date;

import telnovo.util.Datetime;
import telnovo.util.Logger;
import telnovo.util.Tools;

public class SessionTask {
	public final static Logger LOGGER = Logger.getLogger();
	
	private volatile boolean isRunning;
	private Date hrStart = new Date();
	private long timeoutInSeconds;
	private volatile boolean abort;
	private volatile String message="Starting";
	private String description;
	private volatile Object result;
	
	//===========================================================================================================================
	public boolean isRunning() {
		return isRunning;
	}
	
	//===========================================================================================================================
	public Date since() {
		return hrStart;
	}

	//===========================================================================================================================
	public boolean isExpired() {
		// hrStart is set when the object is built, not in start, so the age counts from
		// construction.
		if (Datetime.secondsUntilNow(hrStart)>timeoutInSeconds) {
			return true;
		} else return false;
	}
	
	//===========================================================================================================================
	public void abort() {
		// abort and setResult both clear isRunning, so isRunning alone cannot tell a finished task
		// from an aborted one; isAbort does.
		abort=true;
		isRunning=false;
		LOGGER.debug("Since: ",since());
	}
	
	//===========================================================================================================================
	public String getMessage() {
		return message;
	}
	
	//===========================================================================================================================
	public String getDescription() {
		return description;
	}
	
	//===========================================================================================================================
	public Object getResult() {
		return result;
	}

	//===========================================================================================================================
	public void start(Runnable r) {
		LOGGER.debug("Since: ",since());
		// Set before the Runnable is handed over, so a quick setResult cannot be overwritten by
		// this assignment afterwards.
		isRunning=true;
		Tools.runOnce(r, 0, Thread.currentThread().getName()+"-"+description);
	}
	
	//===========================================================================================================================
	public void setMessage(String s) {
		message=s;
	}
	
	//===========================================================================================================================
	public void setResult(Object result) {
		this.result = result;
		isRunning=false;
		LOGGER.debug("Since: ",since()," Result:",result);
	}
	
	//===========================================================================================================================
	public boolean isAbort() {
		return abort;
	}
	
	//===========================================================================================================================
	public SessionTask (String description) {
		this.description=description;
		LOGGER.debug("Creating SessionTask",description);
	}
	

}
