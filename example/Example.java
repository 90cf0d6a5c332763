/*
 * Writes a correos XML file for two customers and mails it with MassiveMailer, then prints how
 * many correos it read, sent and failed to send. Each correo carries a to address and parseItems
 * whose items are keyed by id. The writer must be fully closed before MassiveMailer opens the same
 * path, or the file would be read half written.
 */
import java.io.File;
import java.util.List;
import java.util.Vector;

import com.selrilin.files.xmlWriter;
import com.selrilin.mail.MassiveMailer;

/**
 * Writes a correos file with xmlWriter and sends it with MassiveMailer to the SMTP server named in
 * example/mailer.properties. Run it from the project's root (see the README).
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String archivo = "target/correos.xml";
		xmlWriter writer = new xmlWriter(archivo);
		// The two vectors pair by position: mailerConfiguration takes the properties path, from
		// the sender, and so on down to altTemplate taking the plain text template.
		writer.addRootElement("correos",
				new Vector(List.of("mailerConfiguration", "from", "subject", "template", "altTemplate")),
				new Vector(List.of("example/mailer.properties", "tienda@example.org", "Su pedido",
						"example/plantilla.html", "example/plantilla.txt")));
		// The ampersand goes in as plain text; as the xmlWriter test shows, the writer escapes it
		// so the file stays well formed.
		addCorreo(writer, "ana@example.org", "Ana", "sillas & mesas");
		addCorreo(writer, "luis@example.org", "Luis", "cajas grandes");
		// Only correos is still open here, since each addCorreo closes what it opened.
		writer.closeAllElements();
		writer.close();

		MassiveMailer mailer = new MassiveMailer(new File(archivo));
		mailer.run();
		System.out.println("Correos: " + mailer.getTotalCorreos() + ", enviados: " + mailer.getSuccessfullySent()
				+ ", no enviados: " + mailer.getNonSuccessfullySent());
	}

	/**
	 * Opens correo and then parseItems as nested elements, adds two items under parseItems, and
	 * closes both innermost first. This leaves correos as the open element for the next call.
	 */
	private static void addCorreo(xmlWriter writer, String to, String nombre, String pedido) throws Exception {
		writer.addRootElement("correo", new Vector(List.of("to")), new Vector(List.of(to)));
		writer.addRootElement("parseItems");
		writer.addElement("item", nombre, new Vector(List.of("id")), new Vector(List.of("nombre")));
		writer.addElement("item", pedido, new Vector(List.of("id")), new Vector(List.of("pedido")));
		writer.closeRootElement();
		writer.closeRootElement();
	}
}
