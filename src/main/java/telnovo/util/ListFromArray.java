package telnovo.util;

import java.util.ArrayList;

// para inicializar um list com um vetor:
public class ListFromArray<T> extends ArrayList<T> {
	public ListFromArray(T[] oo) {
		super(oo.length);
		for (T o : oo) add(o);
	}
}
