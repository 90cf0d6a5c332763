package com.selrilin.files;

import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

/**
 * Writes indented XML one line at a time. The closing tags of root elements stay on a stack until
 * closeRootElement or closeAllElements writes them.
 */
public class xmlWriter {
    private Stack cierreElementos;
    private ReadWriteTextFile xmlfile;
    private int niveltabulacion;
    private int tabulaciones;
    
    public xmlWriter(String archivo) throws IOException{
       xmlfile = new ReadWriteTextFile(archivo,true); // el true es para reescribir el archivo
       niveltabulacion=0;
       tabulaciones=4;
       cierreElementos = new Stack();
       xmlfile.writeLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //establece el encoding
       xmlfile.writeLine("");
    }
    
    /** m\ufffdtodo que recibe un elemento XML con su respectivo atributo-valor y escribe en el archivo */
	public void addElement (String name, String value, Vector vectorAtributesNames, Vector vectorAtributesValues) throws IOException {
    	String atributos="";
		if(vectorAtributesNames!=null && vectorAtributesNames.size()>0){
			// Values are read at the same index as names, so the values vector must hold at least
			// as many entries as the names vector, or get throws.
			for(int i=0; i<vectorAtributesNames.size(); i++){
				atributos+=charValidator(
					vectorAtributesNames.get(i).toString())+"=\""+charValidator(vectorAtributesValues.get(i).toString())+"\" ";
			}
			atributos=" "+atributos.trim(); // para poner un espacio entre el nombre del tag y el nombre del primer atributo
		}//fin del if
		xmlfile.writeLine(tabulacion() + "<"+ charValidator(name) +atributos+">" + charValidator(value) + "</" + name + ">");
    }
    
    /** M\ufffdtodo que recibe una clave de elemento raiz con su respecito atributo-valor y la guarda para cerrarla al final. */
    public void addRootElement (String name, Vector vectorAtributesNames, Vector vectorAtributesValues) throws IOException {
    	String atributos="";
    	if(vectorAtributesNames!=null && vectorAtributesNames.size()>0){
    		for(int i=0; i<vectorAtributesNames.size(); i++){
    			atributos+=charValidator(
    				vectorAtributesNames.get(i).toString())+"=\""+charValidator(vectorAtributesValues.get(i).toString())+"\" ";
    		}
    		atributos=" "+atributos.trim(); // para poner un espacio entre el nombre del tag y el nombre del primer atributo
    	}// fin del if
    	xmlfile.writeLine(this.tabulacion() + "<"+ charValidator(name) +atributos+">");
    	this.cierreElementos.push("</" + name + ">");
    	this.niveltabulacion+=1;
    }

    
    /** M\ufffdtodo que recibe un elemento XML y escribe en el archivo */
    public void addElement (String name, String value) throws IOException {
    	if(value==null)
    		value="";
		xmlfile.writeLine(this.tabulacion() + "<"+ charValidator(name) +">" + charValidator(value) + "</" + name + ">");
    }
    
    /** M\ufffdtodo que recibe una clave de elemento raiz y la guarda para cerrarla al final. */
    public void addRootElement (String name) throws IOException {
    	xmlfile.writeLine(this.tabulacion() + "<"+ charValidator(name) +">");
    	this.cierreElementos.push("</" + name + ">");
    	this.niveltabulacion+=1;
    }
    
    /** M\ufffdtodo que elimina el \ufffdltimo elemento raiz que se introdujo en la pila (stack) de elementos y decrementa la tabulaci\ufffdn.*/ 
    public void closeRootElement() throws IOException{
    	// The level is lowered before writing so the closing tag lines up with its opening tag.
    	// Popping an empty stack throws EmptyStackException.
    	this.niveltabulacion-=1;
    	xmlfile.writeLine(this.tabulacion() + this.cierreElementos.pop());
    }
   
    /** M\ufffdtodo que elimina todos los elementos raiz de l pila (stack) de elementos.*/
    public void closeAllElements() throws IOException{
    	// Writes one closing tag per open root, innermost first, and lowers the indent for each.
    	while(!this.cierreElementos.empty()){
    		this.niveltabulacion-=1;
    		xmlfile.writeLine(this.tabulacion() + this.cierreElementos.pop());
    	}
    }
    
    public void close() throws IOException{
       xmlfile.close();
    } 
    
    private String tabulacion(){
       String tab="";
       // The indent is the level times tabulaciones spaces, e.g. level 2 with 4 gives 8 spaces. A
       // negative level gives no indent.
       for(int i=0;i<(this.niveltabulacion*this.tabulaciones);i++){
         tab+=" ";
       }
       return tab;
    }
        
	private String charValidator(String value){
		
		// Null becomes an empty string instead of throwing, so a null value writes empty text.
		if(value !=null){
			//Filtro para evitar que se cierren los tags XML
			value=value.replaceAll("&","&#38;"); // first, so the entities below stay whole
			value=value.replaceAll("<","&#60;");
			value=value.replaceAll(">","&#62;");
			value=value.replaceAll("/","&#47;");
			value=value.replaceAll("\"","&#34;");
			
			//para caracteres especiales, acentos y \ufffd con UTF-8
			value=value.replaceAll("\ufffd","&#241;");
			value=value.replaceAll("\ufffd","&#209;");
			value=value.replaceAll("\ufffd","&#225;");
			value=value.replaceAll("\ufffd","&#193;");
			value=value.replaceAll("\ufffd","&#233;");
			value=value.replaceAll("\ufffd","&#201;");
			value=value.replaceAll("\ufffd","&#237;");
			value=value.replaceAll("\ufffd","&#205;");
			value=value.replaceAll("\ufffd","&#243;");
			value=value.replaceAll("\ufffd","&#211;");
			value=value.replaceAll("\ufffd","&#250;");
			value=value.replaceAll("\ufffd","&#218;");
			value=value.replaceAll("\ufffd","&#162;");
			value=value.replaceAll("\ufffd","&#209;");
	   }// fin del if
	   else{
		   value="";
	   }
	   return value;
    }
	
}
