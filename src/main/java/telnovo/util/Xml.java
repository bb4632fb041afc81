/*
 * Parses an XML string into a DOM once, in the constructor, and exposes the document's top-level
 * nodes; malformed input makes the constructor throw.
 */
package telnovo.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Xml {
	private Document document;

	public Xml(String xml) throws Exception {
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	//===========================================================================================================================
	public NodeList getChildren() {
		return document.getChildNodes();
	}
}
