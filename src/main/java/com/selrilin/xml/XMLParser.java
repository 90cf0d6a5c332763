package com.selrilin.xml;

import java.io.File;
import java.nio.file.Files;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fills a template: each <code>${ID}</code> in the template file (UTF-8) is replaced by the text of
 * the <code>&lt;item id="ID"&gt;</code> inside the <code>&lt;parseItems&gt;</code> of the nodes set
 * with setParseItems. All else stays as it is.
 */
public class XMLParser {
	private File template;
	private NodeList parseItems;

	public void setTemplate(File template) {
		this.template = template;
	}

	/** Takes the child nodes of a <code>&lt;correo&gt;</code>. */
	public void setParseItems(NodeList nodes) {
		parseItems = nodes;
	}

	public String getParsedTemplate() throws Exception {
		String texto = Files.readString(template.toPath());
		for (int i = 0; i < parseItems.getLength(); i++) {
			Node node = parseItems.item(i);
			if (node instanceof Element && node.getNodeName().equals("parseItems")) {
				NodeList items = ((Element) node).getElementsByTagName("item");
				for (int j = 0; j < items.getLength(); j++) {
					Element item = (Element) items.item(j);
					texto = texto.replace("${" + item.getAttribute("id") + "}", item.getTextContent());
				}
			}
		}
		return texto;
	}
}
