/*
 * Runs MassiveMailer against a GreenMail SMTP server inside the test and writes the settings,
 * templates, images and correos file into a fresh temporary folder for each test. The received
 * messages are then opened part by part to check recipients, filled templates, inline related
 * files, the plain text alternative and attachments. Other tests check that a failing correo is
 * counted without stopping the run, and that each missing setting is reported.
 */
package com.selrilin.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

public class MassiveMailerTest {
	@Rule
	public GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort());
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each fragment begins with a space so it can follow "<correos" directly. DIR is replaced with
	 * the temporary folder's path when the file is written.
	 */
	private static final String MAILER = " mailerConfiguration=\"DIR/mailer.properties\"";
	private static final String FROM = " from=\"yo@x.org\"";
	private static final String TEMPLATE = " template=\"DIR/plantilla.html\"";
	private static final String BASE = MAILER + FROM + TEMPLATE;

	/** Writes the mailer settings, the templates, two images and the correos file; DIR is the folder. */
	private File config(String xml) throws Exception {
		// Only host and port are set, with no auth, which the test server accepts.
		write("mailer.properties", "mail.smtp.host=localhost\nmail.smtp.port=" + greenMail.getSmtp().getPort());
		// The escaped "10 &amp; 20" in each saldo item reaches the template as "10 & 20" once the
		// XML is parsed.
		write("plantilla.html", "<p>Hola ${nombre}: ${saldo}</p><img src=\"cid:a.png\">");
		write("plantilla.txt", "Hola ${nombre}");
		// The images are one byte of text, because only their names and positions are checked.
		write("a.png", "A");
		write("b.png", "B");
		return write("correos.xml", xml.replace("DIR", folder.getRoot().getPath()));
	}

	private File write(String name, String text) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	private static String correo(String attributes, String nombre) {
		return "<correo " + attributes + "><parseItems><item id=\"nombre\">" + nombre
				+ "</item><item id=\"saldo\">10 &amp; 20</item></parseItems></correo>";
	}

	private MassiveMailer run(String attributes, String correos) throws Exception {
		MassiveMailer mailer = new MassiveMailer(config("<correos" + attributes + ">" + correos + "</correos>"));
		mailer.run();
		return mailer;
	}

	/**
	 * Throws ClassCastException if the part's content is not a multipart.
	 */
	private static MimeMultipart multipart(Part part) throws Exception {
		return (MimeMultipart) part.getContent();
	}

	@Test
	public void sendsOneMailPerCorreoToEachRecipientWithItemsAndAttachments() throws Exception {
		// Ana's correo has two to, one cc, one bcc and two attachments, while Luis's has one to.
		MassiveMailer mailer = run(BASE, correo("to=\"uno@x.org, dos@x.org\" cc=\"tres@x.org\" bcc=\"cuatro@x.org\""
				+ " attachment=\"DIR/a.png, DIR/b.png\"", "Ana") + correo("to=\"cinco@x.org\"", "Luis"));
		assertEquals(2, mailer.getSuccessfullySent());
		// Five copies: 2 to, 1 cc and 1 bcc for Ana, plus 1 for Luis.
		assertEquals(5, greenMail.getReceivedMessages().length); // one copy per to, cc and bcc
		MimeMessage ana = greenMail.getReceivedMessagesForDomain("uno@x.org")[0];
		assertEquals("uno@x.org, dos@x.org", ana.getHeader("To", ","));
		assertEquals("tres@x.org", ana.getHeader("Cc", ","));
		// The bcc copy is delivered, but the header is not in the message as sent.
		assertNull(ana.getHeader("Bcc"));
		// With no altTemplate or relatedData, the root multipart holds the filled HTML first and
		// then the attachments in the order listed.
		MimeMultipart parts = multipart(ana);
		assertEquals("<p>Hola Ana: 10 & 20</p><img src=\"cid:a.png\">", parts.getBodyPart(0).getContent());
		assertEquals("a.png", parts.getBodyPart(1).getFileName());
		assertEquals("b.png", parts.getBodyPart(2).getFileName());
		MimeMessage luis = greenMail.getReceivedMessagesForDomain("cinco@x.org")[0];
		assertEquals("<p>Hola Luis: 10 & 20</p><img src=\"cid:a.png\">", multipart(luis).getBodyPart(0).getContent());
	}

	@Test
	public void relatedDataGoesInlineWithItsNameAsContentId() throws Exception {
		run(BASE + " relatedData=\"DIR/a.png, DIR/b.png\"", correo("to=\"uno@x.org\"", "Ana"));
		// With relatedData, the first part of the root is itself a multipart whose parts are the
		// HTML and then a.png and b.png.
		MimeMultipart related = multipart(multipart(greenMail.getReceivedMessages()[0]).getBodyPart(0));
		assertEquals("<p>Hola Ana: 10 & 20</p><img src=\"cid:a.png\">", related.getBodyPart(0).getContent());
		assertEquals("<a.png>", related.getBodyPart(1).getHeader("Content-ID")[0]);
		assertEquals(Part.INLINE, related.getBodyPart(1).getDisposition());
		assertEquals("<b.png>", related.getBodyPart(2).getHeader("Content-ID")[0]);
	}

	@Test
	public void altTemplateAddsTextAlternativeAndKeepsAttachmentApart() throws Exception {
		// The alternative holds the text first and the HTML last. The attachment stays a sibling
		// of the alternative in the root, not inside it.
		run(BASE + " altTemplate=\"DIR/plantilla.txt\"", correo("to=\"uno@x.org\" attachment=\"DIR/a.png\"", "Ana"));
		MimeMultipart mixed = multipart(greenMail.getReceivedMessages()[0]);
		MimeMultipart alternative = multipart(mixed.getBodyPart(0));
		assertEquals("multipart/alternative", alternative.getContentType().split(";")[0]);
		assertEquals("Hola Ana", alternative.getBodyPart(0).getContent());
		assertEquals("<p>Hola Ana: 10 & 20</p><img src=\"cid:a.png\">", alternative.getBodyPart(1).getContent());
		assertEquals("a.png", mixed.getBodyPart(1).getFileName());
	}

	@Test
	public void aCorreoThatFailsIsCountedAndTheNextIsStillSent() throws Exception {
		// An empty to makes Ana's correo fail, yet Luis's is still sent, so the counts are 2 read,
		// 1 sent and 1 not sent.
		MassiveMailer mailer = run(BASE, correo("to=\"\"", "Ana") + correo("to=\"cinco@x.org\"", "Luis"));
		assertEquals(2, mailer.getTotalCorreos());
		assertEquals(1, mailer.getSuccessfullySent());
		assertEquals(1, mailer.getNonSuccessfullySent());
		assertEquals(1, greenMail.getReceivedMessages().length);
	}

	/**
	 * Returns the message of whatever the constructor or run throws, or null if both finish. A
	 * null argument points at a file that was never written.
	 */
	private String error(String xml) {
		try {
			new MassiveMailer(xml == null ? new File(folder.getRoot(), "no.xml") : config(xml)).run();
			return null;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	@Test
	public void missingSettingsAreReported() {
		assertEquals("El archivo de configuraci\ufffdn no existe.", error(null));
		assertEquals("No se encuentra el tag requerido <correos>.", error("<otro/>"));
		// A correos with no attributes at all gets this message, while one missing a single
		// attribute gets its own prefixed message below.
		assertEquals("No se encuentran los atributos requeridos del tag <correos>.", error("<correos/>"));
		String run = "Ha sucedido lo siguiente: ";
		assertEquals(run + "El archivo de configuraci\ufffdn para envio de correo no existe.",
				error("<correos" + FROM + TEMPLATE + "/>"));
		assertEquals(run + "El remitente del correo no ha sido establecido.", error("<correos" + MAILER + TEMPLATE + "/>"));
		assertEquals(run + "El archivo de plantilla no existe.", error("<correos" + MAILER + FROM + "/>"));
		// A correo with only a cc and no to is rejected.
		assertEquals(run + "El correo no tiene asignado un destinatario.",
				error("<correos" + BASE + ">" + correo("cc=\"tres@x.org\"", "Ana") + "</correos>"));
	}
}
