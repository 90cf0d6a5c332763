package com.selrilin.files;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes a UTF-8 text file one line at a time.
 */
public class ReadWriteTextFile {
	private BufferedWriter writer;

	/** Opens the file; <code>reescribir</code> writes it from empty, otherwise lines are appended. */
	public ReadWriteTextFile(String archivo, boolean reescribir) throws IOException {
		writer = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(archivo, !reescribir), StandardCharsets.UTF_8));
	}

	public void writeLine(String linea) throws IOException {
		writer.write(linea);
		writer.newLine();
	}

	public void close() throws IOException {
		writer.close();
	}
}
