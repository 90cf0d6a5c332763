package com.selrilin.mail;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Message.RecipientType;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends messages over one SMTP connection. The settings file is a Java properties file handed to
 * the mail session as it is (mail.smtp.host, mail.smtp.port, mail.smtp.auth, mail.smtp.user, ...);
 * with auth on, the password is mail.smtp.password.
 */
public class Mailer {
	private Properties props;
	private Session session;
	private Transport transport;
	private MimeMessage message;
	/** The message's multipart/mixed root; attachments go here. */
	private MimeMultipart mixed;
	/** Where the content parts go: the root, or a multipart/alternative inside it. */
	private MimeMultipart body;
	private int enviados;
	private int noEnviados;

	public Mailer(File configuration) throws Exception {
		props = new Properties();
		try (FileInputStream in = new FileInputStream(configuration)) {
			props.load(in);
		}
		session = Session.getInstance(props);
	}

	public void connect() throws Exception {
		transport = session.getTransport("smtp");
		transport.connect(props.getProperty("mail.smtp.user"), props.getProperty("mail.smtp.password"));
	}

	public boolean isConnected() {
		return transport != null && transport.isConnected();
	}

	public void disconnect() throws Exception {
		transport.close();
	}

	public void createMessage() throws Exception {
		createMessage("mixed");
	}

	/** Starts a new message whose content parts go into a multipart of that subtype. */
	public void createMessage(String subtipo) throws Exception {
		message = new MimeMessage(session);
		mixed = new MimeMultipart();
		body = mixed;
		if (!subtipo.equals("mixed")) {
			body = new MimeMultipart(subtipo);
			addPart(mixed, body);
		}
	}

	public void addFrom(String from) throws Exception {
		message.addFrom(new InternetAddress[] {new InternetAddress(from)});
	}

	public void setAsunto(String asunto) throws Exception {
		message.setSubject(asunto, "UTF-8");
	}

	public void addTo(String address) throws Exception {
		message.addRecipient(RecipientType.TO, new InternetAddress(address));
	}

	public void addCC(String address) throws Exception {
		message.addRecipient(RecipientType.CC, new InternetAddress(address));
	}

	public void addBCC(String address) throws Exception {
		message.addRecipient(RecipientType.BCC, new InternetAddress(address));
	}

	public void addContent(String text, String type) throws Exception {
		body.addBodyPart(contentPart(text, type));
	}

	public void addText(String text) throws Exception {
		addContent(text, "text/plain");
	}

	/**
	 * Adds a multipart/related part: the text, then each file of <code>related</code> (Files or
	 * paths) inline, its Content-ID the file's name, so HTML refers to it as cid:NAME.
	 */
	public void addRelatedContent(String text, String type, Vector related) throws Exception {
		if (related.isEmpty()) {
			addContent(text, type);
			return;
		}
		MimeMultipart multipart = new MimeMultipart("related");
		multipart.addBodyPart(contentPart(text, type));
		for (Object data : related) {
			File file = data instanceof File ? (File) data : new File(data.toString());
			MimeBodyPart part = new MimeBodyPart();
			part.attachFile(file);
			part.setContentID("<" + file.getName() + ">");
			part.setDisposition(Part.INLINE);
			multipart.addBodyPart(part);
		}
		addPart(body, multipart);
	}

	public void addAttachment(File file) throws Exception {
		MimeBodyPart part = new MimeBodyPart();
		part.attachFile(file);
		mixed.addBodyPart(part);
	}

	/** Sends the message to all its recipients and counts it as sent or as not sent. */
	public void sendMessage() {
		try {
			message.setContent(mixed);
			message.saveChanges();
			transport.sendMessage(message, message.getAllRecipients());
			enviados++;
		} catch (Exception e) {
			e.printStackTrace();
			noEnviados++;
		}
	}

	public int getSuccessfullySent() {
		return enviados;
	}

	public int getNonSuccessfullySent() {
		return noEnviados;
	}

	private MimeBodyPart contentPart(String text, String type) throws Exception {
		MimeBodyPart part = new MimeBodyPart();
		part.setContent(text, type + "; charset=UTF-8");
		return part;
	}

	private void addPart(MimeMultipart parent, MimeMultipart child) throws Exception {
		MimeBodyPart part = new MimeBodyPart();
		part.setContent(child);
		parent.addBodyPart(part);
	}
}
