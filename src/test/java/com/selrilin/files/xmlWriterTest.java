/*
 * Checks that xmlWriter rewrites an existing file and starts with an XML declaration and a blank
 * line. Each nesting level is indented four spaces, text is escaped as numeric references, and
 * closeAllElements closes whatever is still open.
 */
package com.selrilin.files;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class xmlWriterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void rewritesTheFileWithIndentedElements() throws Exception {
		File file = folder.newFile("correos.xml");
		// The old line must be gone afterwards, which shows the file is truncated and not appended
		// to.
		Files.writeString(file.toPath(), "viejo\n");
		xmlWriter writer = new xmlWriter(file.getPath());
		writer.addRootElement("correos", new Vector(List.of("from")), new Vector(List.of("a@x.org")));
		// The expected output turns < into &#60; and & into &#38;.
		writer.addElement("item", "a<b&c", new Vector(List.of("id")), new Vector(List.of("1")));
		// Null text still gives an open and close tag pair with nothing between.
		writer.addElement("item", null);
		writer.addRootElement("correo");
		writer.addElement("to", "x");
		writer.closeRootElement();
		// This correo is left open, so closeAllElements must close it and then correos, each on
		// its own line.
		writer.addRootElement("correo");
		writer.closeAllElements();
		writer.close();
		assertEquals(List.of("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "",
				"<correos from=\"a@x.org\">",
				"    <item id=\"1\">a&#60;b&#38;c</item>",
				"    <item></item>",
				"    <correo>",
				"        <to>x</to>",
				"    </correo>",
				"    <correo>",
				"    </correo>",
				"</correos>"), Files.readAllLines(file.toPath()));
	}
}
