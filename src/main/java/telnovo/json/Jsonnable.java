package telnovo.json;

import java.io.PrintWriter;

public interface Jsonnable {

	String toJson();

	void printJson(PrintWriter writer);
}
