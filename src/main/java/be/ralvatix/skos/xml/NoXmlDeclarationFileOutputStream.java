/*
 * Writes to a file like FileOutputStream, but once removal is switched on, it cuts a leading XML
 * declaration out of any write chunk that starts at offset 0 with the declaration's opening bytes
 * and also holds its closing bytes; other writes go through unchanged.
 */
package be.ralvatix.skos.xml;

import be.ralvatix.util.Util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Removes the XML declaration from the written output when requested
 *
 */
public class NoXmlDeclarationFileOutputStream extends FileOutputStream {
	static Logger log = Logger.getLogger(NoXmlDeclarationFileOutputStream.class);
	boolean removeXmlDeclaration = false; //false at start 

	public NoXmlDeclarationFileOutputStream(String fileName) throws FileNotFoundException {
		super(fileName);
	}
	
	@Override
	public void write(byte []b, int offs, int len) throws IOException {
		// The declaration is only found when it lies whole inside one chunk that begins at index
		// 0.
		if (removeXmlDeclaration && offs==0 && len > XMLUtil.begXmlDecl.length) {
			boolean startsWithDeclaration = true;
			for (int i=0; i<XMLUtil.begXmlDecl.length; i++) if (b[i] != XMLUtil.begXmlDecl[i]) { startsWithDeclaration = false; break; }
			if (startsWithDeclaration) {
				int posEnd = Util.searchBuffer(b,len,XMLUtil.endXmlDecl, XMLUtil.begXmlDecl.length );
				if (posEnd >= 0) {
					// For example, if the closing marker is found at 36 and is 2 bytes long,
					// writing starts at 38 and len drops by 38.
					offs = posEnd + XMLUtil.endXmlDecl.length;
					len -= offs;
				}
			}
		} 
		super.write(b, offs, len);
	}

	public boolean isRemoveXmlDeclaration() {
		return removeXmlDeclaration;
	}

	public void setRemoveXmlDeclaration(boolean removeXmlDeclaration) {
		this.removeXmlDeclaration = removeXmlDeclaration;
	}
	
}
