package com.selrilin.mail;

import com.selrilin.xml.XMLParser;
import com.selrilin.xml.XMLReader;

import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Esta clase provee funcionalidad para el envio masivo de correos electr\ufffdnicos, permitiendo internamente 
 * la generaci\ufffdn de cada correo y el env\ufffdo de los mismos.
 * 
 * El env\ufffdo de correos se basa en un arechivo de configuraci\ufffdn en formato XML con el formato descrito a continuaci\ufffdn:
 * 
 * <pre>
 * 	<code>
 * 	&lt;correos mailerConfiguration=&quot;path&quot; from=&quot;&quot; subject=&quot;&quot; relatedData=&quot;path, path2, path3, patn&quot; template=&quot;path&quot;  altTemplate=&quot;path&quot;&gt;
 * 		&lt;correo to=&quot;&quot; cc=&quot;&quot; bcc=&quot;&quot; attachment=&quot;path, path2, path3, pathn&quot;&gt;
 * 			&lt;parseItems&gt;
 * 				&lt;item id=&quot;&quot;&gt;&lt;/item&gt;
 * 				&lt;item id=&quot;&quot;&gt;&lt;/item&gt;
 * 				&lt;item id=&quot;&quot;&gt;&lt;/item&gt;
 *				&lt;item id=&quot;&quot;&gt;&lt;/item&gt;
 *			&lt;/parseItems&gt;
 *		&lt;/correo&gt;
 *		&lt;correo to=&quot;&quot; cc=&quot;&quot; bcc=&quot;&quot; attachment=&quot;path, path2, path3, path&quot;&gt;
 * 			&lt;parseItems&gt;
 * 				&lt;item id=&quot;&quot;&gt;&lt;/item&gt;
 * 				&lt;item id=&quot;&quot;&gt;&lt;/item&gt;
 * 				&lt;item id=&quot;&quot;&gt;&lt;/item&gt;
 *				&lt;item id=&quot;&quot;&gt;&lt;/item&gt;
 *			&lt;/parseItems&gt;
 *		&lt;/correo&gt;
 *		&lt;correo to=&quot;&quot; cc=&quot;&quot; bcc=&quot;&quot; attachment=&quot;path, path2, path3, pathn&quot;&gt;
 * 			&lt;parseItems&gt;
 * 				&lt;item id=&quot;&quot;&gt;&lt;/item&gt;
 * 				&lt;item id=&quot;&quot;&gt;&lt;/item&gt;
 * 				&lt;item id=&quot;&quot;&gt;&lt;/item&gt;
 *				&lt;item id=&quot;&quot;&gt;&lt;/item&gt;
 *			&lt;/parseItems&gt;
 *		&lt;/correo&gt;
 *	&lt;/correos&gt;
 *	</code>
 * </pre>
 */
public class MassiveMailer {
	
	// Atributos
	/** File del archivo de configuracon del env\ufffdo de correo */
	private File mailerConfiguration;
	
	/** Direcci\ufffdn de correo del emisor */
	private String from;
	
	/** Asunto del correo */
	private String subject;
	
	/** El <i>template</i> del correo */
	private File template;
	
	/** Un vector con los datas relacionados. */
	private Vector relatedContent;
	
	/** El <i>template</i> alternativo */
	private File alternativeTemplate;
	
	/** El archivo de configuraci\ufffdn del MassiveMailer */
	private File configFile;
	
	/** XMLReader que lee la informaci\ufffdn de config. del MassiveMailer */
	private XMLReader reader;

	/** Mailer que env\ufffda los correos */
	private Mailer mailer;
	
	/** Cantidad total de correos que se rebisan, deben ser la cantidad de correos que deben enviarse */
	private int totalCorreos;
	
	/**
	 * Crea un MassiveMailer y carga la configuraci\ufffdn pertinente obtenida del archivo <code>file</code>
	 * 
	 * @param file File con el archivo de configuraci\ufffdn del MassiveMailer (documento XML)
	 * @throws Exception en caso de algun error
	 */
	public MassiveMailer(File file) throws Exception {
		// The configuration is read at construction, so a missing file or a missing or
		// attribute-less correos tag makes the constructor throw.
		configFile = file;
		mailer = null;
		relatedContent = new Vector();
		loadConfiguration();
	}
	
	/**
	 * Regresa el <code>File</code> del archivo de configuracion del env\ufffdo de correo
	 * 
	 * @return un <code>File</code> con el archivo de configuraci\ufffdn del env\ufffdo de correos
	 */
	public File getMailerConfiguration(){
		return mailerConfiguration;
	}
	
	/**
	 * Establece el <code>File</code> del archivo de configuracion del env\ufffdo de correo
	 * 
	 * @param file un <code>File</code> con el archivo de configuraci\ufffdn del env\ufffdo de correos
	 */
	public void setMailerConfiguration(File file) throws Exception {
		mailerConfiguration = file;
	}
	
	/**
	 * Regresa el campo <i>from</i> del correo
	 * 
	 * @return un <code>String</code> con la informaci\ufffdn del <i>from</i>
	 */
	public String getFrom(){
		return from;
	}
	
	/**
	 * Establece el campo <i>from</i> del correo
	 * 
	 * @param from un <code>String</code> con el nuevo valor para el campo <i>from</i>
	 */
	public void setFrom(String from) {
		this.from = from;
	}
	
	/**
	 * Regresa el <i>subject</i> del correo
	 * 
	 * @return un <code>String</code> con el <i>subject</i>
	 */
	public String getSubject(){
		return subject;
	}
	
	/**
	 * Estable el campo <i>subject</i> del correo
	 * 
	 * @param subject un <code>String</code> con el nuevo valor para el campo <i>subject</i>
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	/**
	 * Regresa el <i>template</i> del correo
	 * 
	 * @return un <code>File</code> con el <i>template</i>
	 */
	public File getTemplate() {
		return template;
	}
	
	/**
	 * Establece el campo del <i>template</i> del correo
	 * 
	 * @param template un <code>File</code> con el <i>template</i>
	 */
	public void setTemplate(File template) {
		this.template = template;
	}
	
	/**
	 * Regresa el <code>Vector</code> con los datas relacionados con el correo.
	 * 
	 * @return <code>Vector</code> con los datas relacionados con el correo
	 */
	public Vector getRelatedContent(){
		return this.relatedContent;
	}
	
	/**
	 * Establece un <code>Vector</code> con los datas relacionados al correo
	 * 
	 * @param relatedDatas vector con los datas relacionados
	 */
	public void setRelatedContent(Vector relatedDatas){
		this.relatedContent=relatedDatas;
	}
	
	/**
	 * Agrega un data espec\ufffdfico a los datas relacionados con el correo
	 * 
	 * @param data data relacionado con el correo
	 */
	public void addRelatedContent(File data){
		relatedContent.add(data);
	}
	
	/**
	 * Agrega un data espec\ufffdfico por su path a los datas relacionados con el correo
	 * 
	 * @param pathData path del data relacionado con el correo
	 */
	public void addRelatedContent(String pathData){
		relatedContent.add(new File(pathData));
	}
	
	/**
	 * Regresa el <code>File</code> con el <i>alternative template</i> del correo
	 * 
	 * @return un <code>File</code> con el <i>alternative template</i>
	 */
	public File getAlternativeTemplate(){
		return alternativeTemplate;
	}
	
	/**
	 * Establece el <i>alternative template</i> del correo
	 * 
	 * @param altTemplate File con el <i>template</i> alterno o alternativo
	 */
	public void setAlternativeTemplate(File altTemplate){
		alternativeTemplate = altTemplate;
	}
	
	/**
	 * Establece el valor de la cantidad de correos que se planeaban enviar
	 * 
	 * @param total cantidad de correos que se pretende enviar
	 */
	public void setTotalCorreos(int total){
		totalCorreos = total;
	}
	
	/**
	 * Regresa el n\ufffdmero de correos enviados correctamente.
	 * 
	 * @return <code>int</code> con el n\ufffdmero de correos enviados correctamente
	 */
	public int getSuccessfullySent() {
		// Zero until run creates the Mailer.
		return mailer != null ? mailer.getSuccessfullySent() : 0;
	}
	
	/**
	 * Regresa el n\ufffdmero de correos enviados incorrectamente.
	 * 
	 * @return <code>int</code> con el n\ufffdmero de correos enviados incorrectamente
	 */
	public int getNonSuccessfullySent() {
		return mailer != null ? mailer.getNonSuccessfullySent() : 0;
	}
	
	/**
	 * Zero until run counts the correo elements, unless setTotalCorreos is called first.
	 */
	public int getTotalCorreos(){
		return totalCorreos;
	}
	
	/**
	 * Carga la configuracion del env\ufffdo del correo
	 * 
	 * Recupera la informaci\ufffdn de los correos a ser enviados; los correos se env\ufffdan hasta que es invocado m\ufffdtodo run()
	 * 
	 * @throws Exception en caso de error
	 */
	private void loadConfiguration() throws Exception {
		// Obtiene el elemento <correos> con los attributos o atributos necesarios.
		if (configFile != null && configFile.exists()) {
			reader = new XMLReader(configFile);
			// Only the first correos element is read. item(0) is null when there is none, and the
			// else below reports that.
			Node correos = reader.getElements("correos").item(0);
			if (correos != null) {
				// A correos tag with no attributes fails here. When some attributes are present,
				// each missing one is left null, except subject, which defaults to "SIN ASUNTO".
				if (correos.hasAttributes()) {
					Node attrib;
					NamedNodeMap attribs = correos.getAttributes();
					// Leemos el atributo mailerConfiguration
					attrib = attribs.getNamedItem("mailerConfiguration");
					// A missing mailerConfiguration, from or template is left null here and
					// rejected only when run starts.
					mailerConfiguration = attrib != null ? new File(attrib.getNodeValue()) : null;
	
					// Leemos el atributo from
					attrib = attribs.getNamedItem("from");
					from = attrib != null ? attrib.getNodeValue() : null;
					
					// Leemos el atributo subject
					attrib = attribs.getNamedItem("subject");
					subject = attrib != null ? attrib.getNodeValue() : "SIN ASUNTO";
					
					// Leemos el atributo template
					attrib = attribs.getNamedItem("template");
					template = attrib != null ? new File(attrib.getNodeValue()) : null;
					
					// Leemos el atributo relatedData
					attrib = attribs.getNamedItem("relatedData");
					if (attrib != null) {
						// Paths are split on commas, trimmed and kept as Strings, so "a.png, b.png"
						// yields "b.png".
						StringTokenizer tokens = new StringTokenizer(attrib.getNodeValue(),",");
						while (tokens.hasMoreTokens()){
							relatedContent.add(tokens.nextToken().trim());
						}
					}
					
					// Leemos el atributo altTemplate
					attrib = attribs.getNamedItem("altTemplate");
					alternativeTemplate = attrib != null ? new File(attrib.getNodeValue()) : null;
				} else {
					throw new Exception("No se encuentran los atributos requeridos del tag <correos>."); 
				}
			} else {
				throw new Exception("No se encuentra el tag requerido <correos>.");
			}
		} else {
			throw new Exception("El archivo de configuraci\ufffdn no existe.");
		}
	}
	
	/**
	 * Ejecuta el comportamiento del MassiveMailer
	 * 
	 * @throws Exception en caso de que suceda algun error
	 */
	public void run() throws Exception {
		
		// Created outside the try, so a failure here is neither wrapped nor followed by a
		// disconnect.
		XMLParser parser = new XMLParser();
		parser.setTemplate(template);
		
		try {
			// Every setting is checked before connect(), so a bad configuration fails without
			// opening a connection.
			if (mailerConfiguration == null || !mailerConfiguration.exists()) {				
				throw new Exception("El archivo de configuraci\ufffdn para envio de correo no existe.");
			}
			mailer = new Mailer(mailerConfiguration);
		
			if (from == null) {				
				throw new Exception("El remitente del correo no ha sido establecido.");
			}
			// Applies the default from loadConfiguration again, since setSubject may have set
			// null.
			subject = subject == null ? "SIN ASUNTO" : subject;
			
			if (template == null) {				
				throw new Exception("El archivo de plantilla no existe.");
			}
			mailer.connect();
			
			// Without an alternative template each message carries only the parsed HTML. With one,
			// it also carries a plain-text part.
			if (alternativeTemplate == null){
				// Construye y envia los correos
				NodeList correos = reader.getElements("correo");
				// Counts every correo the reader returns before sending, so after a failure it can
				// be compared with getSuccessfullySent.
				setTotalCorreos(correos.getLength());
				for (int i = 0; i < correos.getLength(); i++) {
					Node correo = correos.item(i);
					mailer.createMessage();
					mailer.addFrom(from);
					mailer.setAsunto(subject);
					Vector attachments = new Vector();
					
					// Recuperamos los atributos del correo
					if (correo.hasAttributes()) {
						NamedNodeMap atts = correo.getAttributes();
						Node att;
						// Proceso el atributo "to" de cada correo
						att=atts.getNamedItem("to");
						if (att != null) {
							// Splits on commas only, so a space after a comma stays in the
							// address, e.g. "a, b" gives "a" and " b".
							StringTokenizer tk = new StringTokenizer(att.getNodeValue(),",");
							while (tk.hasMoreTokens()) {
								mailer.addTo(tk.nextToken());
							}
						} else {							
							// A correo without "to" throws and ends the whole run. Messages
							// already sent stay sent, later ones are never built, and the catch
							// below disconnects.
							throw new Exception("El correo no tiene asignado un destinatario.");
						}
						
						// Proceso el atributo "cc" de cada correo
						att=atts.getNamedItem("cc");
						if (att != null) {
							StringTokenizer tk = new StringTokenizer(att.getNodeValue(),",");
							while (tk.hasMoreTokens()) {
								mailer.addCC(tk.nextToken());
							}
						}
						
						// Proceso el atributo "bcc" de cada correo
						att=atts.getNamedItem("bcc");
						if (att != null) {
							StringTokenizer tk = new StringTokenizer(att.getNodeValue(),",");
							while (tk.hasMoreTokens()) {
								mailer.addBCC(tk.nextToken());
							}
						}
						
						// Proceso el atributo attachment de cada correo
						att=atts.getNamedItem("attachment");
						if (att != null) {
							StringTokenizer tokens = new StringTokenizer(att.getNodeValue(),",");
							while (tokens.hasMoreTokens()){
								attachments.add(new File(tokens.nextToken().trim()));
							}	
						}
						
					} else {
						// A correo with no attributes at all is handled the same as one without
						// "to".
						throw new Exception("El correo no tiene asignado un destinatario.");
					}
					
					// Llama al parser para asignar la informaci\ufffdn a ser remplazada por el parser
					parser.setParseItems(correo.getChildNodes());
					// Agrega el contenido del mensaje si NO HAY datas relacionados
					if (relatedContent.isEmpty()){
						mailer.addContent(parser.getParsedTemplate(), "text/html");						
					} else { // Agrega el contenido del mensaje Y LO RELACIONA CON LOS DATAS
						mailer.addRelatedContent(parser.getParsedTemplate(), "text/html", relatedContent);
					}
					if (!attachments.isEmpty()) {
						for (int k = 0; k < attachments.size() ; k++){
							mailer.addAttachment((File)attachments.get(k));
						}
					}
					mailer.sendMessage();
				}
			} else { // si se encontr\ufffd un alternative template
				NodeList correos = reader.getElements("correo");
				setTotalCorreos(correos.getLength());
				XMLParser alternative = new XMLParser();
				alternative.setTemplate(alternativeTemplate);
				for (int i = 0; i < correos.getLength(); i++){
					Node correo = correos.item(i);
					mailer.createMessage("alternative");
					mailer.addFrom(from);
					mailer.setAsunto(subject);
					Vector attachments = new Vector();
					
					// Recuperamos los atributos del correo
					if (correo.hasAttributes()) {
						NamedNodeMap atts = correo.getAttributes();
						Node att;
						
						// Proceso el atributo "to" de cada correo
						att=atts.getNamedItem("to");
						if (att != null) {
							StringTokenizer tk = new StringTokenizer(att.getNodeValue(),",");
							while (tk.hasMoreTokens()) {
								mailer.addTo(tk.nextToken());
							}
						} else {							
							throw new Exception("El correo no tiene asignado un destinatario.");
						}
						
						// Proceso el atributo "cc" de cada correo
						att=atts.getNamedItem("cc");
						if (att != null) {
							StringTokenizer tk = new StringTokenizer(att.getNodeValue(),",");
							while (tk.hasMoreTokens()) {
								mailer.addCC(tk.nextToken());
							}
						}
						
						// Proceso el atributo "bcc" de cada correo
						att=atts.getNamedItem("bcc");
						if (att != null) {
							StringTokenizer tk = new StringTokenizer(att.getNodeValue(),",");
							while (tk.hasMoreTokens()) {
								mailer.addBCC(tk.nextToken());
							}
						}
						
						// Proceso el atributo attachment de cada correo
						att=atts.getNamedItem("attachment");
						if (att != null) {
							StringTokenizer tokens = new StringTokenizer(att.getNodeValue(),",");
							while (tokens.hasMoreTokens()){
								attachments.add(new File(tokens.nextToken().trim()));
							}	
						}
					} else {
						throw new Exception("El correo no tiene asignado un destinatario.");
					}
					
					// Llama al parser para asignar la informaci\ufffdn a ser remplazada por el parser
					parser.setParseItems(correo.getChildNodes());
					alternative.setParseItems(correo.getChildNodes());
					
					// The plain-text part is added before the HTML part. In multipart/alternative
					// the last part is the one mail readers prefer.
					mailer.addText(alternative.getParsedTemplate());
					// In this branch relatedContent is passed even when it is empty, unlike in the
					// branch without an alternative template.
					mailer.addRelatedContent(parser.getParsedTemplate(), "text/html", relatedContent);
					
					if (!attachments.isEmpty()) {
						for (int k = 0; k < attachments.size() ; k++){
							mailer.addAttachment((File)attachments.get(k));
						}
					}
					mailer.sendMessage();
				}
			}
			// Reached only when no message threw. After an error the catch disconnects instead.
			mailer.disconnect();
		} catch (Exception e) {
			// Disconnects only when still connected. A failure while disconnecting is printed, not
			// thrown, so the original error is the one that surfaces.
			if (mailer != null && mailer.isConnected()) {
				try {
					mailer.disconnect();
				} catch (Exception ex) {					
					ex.printStackTrace();
				}
			}
			e.printStackTrace();			
			// Wraps the error with the original as its cause. Callers see the message with this
			// text in front.
			throw new Exception("Ha sucedido lo siguiente: " + e.getMessage(), e);
		}
	}
}
