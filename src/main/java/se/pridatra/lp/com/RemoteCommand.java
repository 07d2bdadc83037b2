package se.pridatra.lp.com;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lp.util.StreamStringCodec;

/**
 * A command sent by the server.
 */
public class RemoteCommand {
	
	/** The type. */
	public byte   type = 0;
	
	/** The argument. */
	public String argument = null;
	
	/** The command. */
	public String command = null;
	
	/** The first and second pairs. */
	public String[] firstPair = null, secondPair = null;

	/**
	 * Reads a command from the stream.
	 * 
	 * @param in the in
	 * @param decoder the decoder
	 * 
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public RemoteCommand(DataInputStream in, StreamStringCodec decoder) throws IOException {
		
		int dec = 0; 
		// The header is two bytes: the type, then one byte that is read and dropped. dec counts
		// both.
		this.type = (byte) in.read();
		dec++; in.read();
		dec++;
		
			// An unknown type reads nothing past the header, so command and argument stay null.
			switch (this.type) {
			case 1:
				this.command  = decoder.readShortString(in);
                this.argument = decoder.readShortString(in);
				break;
			case 2:
				// Type 2 also overwrites global Settings while parsing. Only this short is added
				// to dec below; the strings are not counted.
				Settings.tileWidth = in.readShort();
				this.command  = decoder.readShortString(in);
                this.argument = decoder.readShortString(in);
                Settings.serverQuery = decoder.readShortString(in);
				dec += 2;
				break;
			case 3:
				this.command  = decoder.readShortString(in);
				break;
			case 4:
				this.command = decoder.readShortString(in);
				this.argument = decoder.readShortString(in);
				// A pair is present only when its first byte string is non-null. After a null, the
				// pair's second string is not in the stream.
				String job  = decoder.readByteString(in);
				if (job != null) {
					this.firstPair = new String[2];
					this.firstPair[0] = job;
					this.firstPair[1] = decoder.readByteString(in);                					
				}
                job = decoder.readByteString(in);
                if (job != null) {
                        this.secondPair = new String[2];
                        this.secondPair[0] = job;
                        this.secondPair[1] = decoder.readByteString(in);                                        
                }									
				break;
			case 5:
				this.command  = decoder.readShortString(in);
                this.argument = decoder.readShortString(in);
				break;
				
			}
		
		// The shared counter grows only when the codec counts bytes.
		if (decoder.countBytes) {
			Request.bytesRead += dec;
		}
	}
	
	/**
	 * Creates a command of type 1.
	 * 
	 * @param arg the arg
	 * @param command the command
	 */
	public RemoteCommand(String arg, String command) {
		this.type = 1;
		this.argument = arg;
		this.command = command;
	}
	
	/**
	 * Executes the command.
	 */
	public void execute() {
		// Only reportPos* and shutdown have an effect; every other command is ignored. command
		// must be non-null to get past startsWith.
		if (!"updateExtraPoi".equals(command)) {
			if (command.startsWith("reportPos")) {			 
				try {
					// Interval in seconds after the '|'
					int i = Integer.parseInt(command.substring(command.indexOf('|') + 1));
					if (i > 0) {
						Settings.deadline = 1000 * i;						
					}
					else {
						Settings.deadline = Long.MAX_VALUE;
					}					
				} catch (Exception e) {}
				return;
			}
			if (!"reportOnePos".equals(command)) {
				if ("shutdown".equals(command)) {
					
					Lightpilot.getScreen(0).onCommand((short) 62, null);
				}
			}
		}
	}
	
	/**
	 * Writes the command to the stream.
	 * 
	 * @param out the out
	 * 
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void write(DataOutputStream out) throws IOException {
		out.write(this.type);
		// The second header byte is always written as 0. Command and argument are written for
		// every type.
		out.write(0);
		
		StreamStringCodec.writeShortString(out, this.command);
		StreamStringCodec.writeShortString(out, this.argument);
		if (type == 4) {
        	if (this.firstPair != null) {
		        StreamStringCodec.writeByteString(out, this.firstPair[0]);
		        StreamStringCodec.writeByteString(out, this.firstPair[1]);
        	} else {
        		// An absent pair is written as a single null string, which the reader takes as no
        		// pair.
        		StreamStringCodec.writeByteString(out, null);
        	}
        	if (this.secondPair != null) {
		        StreamStringCodec.writeByteString(out, this.secondPair[0]);
		        StreamStringCodec.writeByteString(out, this.secondPair[1]);
        	} else {
        		StreamStringCodec.writeByteString(out, null);
        	}
        }

	}
}
