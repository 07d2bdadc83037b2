/*
 * Reads width and height as ints and then depth as a short, in that order, and adds the ten bytes
 * consumed to Request.bytesRead.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.com.Request;

public class RecordHeader {
	
	public int width = 0;
	public int height = 0;
	public int depth = 0;
	
	public RecordHeader(DataInputStream input) throws IOException{
		width = input.readInt();
		height = input.readInt();
		depth = input.readShort();
		Request.bytesRead += 4+4+2;
	}

}
