/*
 * Passes each object given to take on to every registered Sink. It also tracks registered objects,
 * and whenever an unregister call leaves none of them, every sink gets finished(). A sink that
 * throws is printed and skipped, so the remaining sinks are still called.
 */
package telnovo.util;

import java.util.ArrayList;
import java.util.List;

public class Observer {
	List<Object> objs = new ArrayList<Object>();
	List<Sink> sinks = new ArrayList<Sink>();
	
	public Observer register(Sink sink) { sinks.add(sink); return this; }
	public Observer unregister(Sink sink) { sinks.remove(sink); return this; }
	
	public Observer register(Object obj) { objs.add(obj); return this; }
	
	public void take(Object o) {
		if (sinks == null || sinks.size() == 0)  return;
		for (Sink sink : sinks) 
		try {
			sink.take(o);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Observer unregister(Object obj) {
		objs.remove(obj);
		if (isEmpty()) {
			for (Sink sink : sinks) 
			try {
				sink.finished();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return this;
		}
		return this;
	}
	
	public boolean isEmpty() {
		return objs.isEmpty();
	}

}
