package com.selrilin.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Parses an XML file with the JDK's DOM parser and hands out its elements by name.
 */
public class XMLReader {
	private Document document;

	public XMLReader(File file) throws Exception {
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	/** The elements with that name, in document order. */
	public NodeList getElements(String name) {
		return document.getElementsByTagName(name);
	}
}
