/*
 * Opens an NXTConnector link and keeps its data streams in fields; send writes a message as chars,
 * recv reads back one int, and close shuts both streams and the link.
 */
package tartarus.pc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import lejos.pc.comm.NXTConnector;

public class BTCommunicator {

	public NXTConnector conn =new NXTConnector();
	DataOutputStream dos;
	DataInputStream dis;

	public boolean NXTconnect()
	{
		boolean check=conn.connectTo("btspp://");
		if (check==true)
		{
			dos = (DataOutputStream)conn.getOutputStream();
			dis = (DataInputStream)conn.getInputStream();
		}
		return check;
	}

	public void send(DataOutputStream dos, String msg) throws IOException
	{
		// writeChars sends two bytes per char, high byte first, to be read back with readChar on
		// the other end.
		dos.writeChars(msg);
		dos.flush();
	}

	public int recv(DataInputStream dis) throws IOException
	{
		return dis.readInt();
	}

	public void close(DataInputStream dis, DataOutputStream dos, NXTConnector conn) throws IOException
	{
		dis.close();
		dos.close();
		conn.close();
	}
}
