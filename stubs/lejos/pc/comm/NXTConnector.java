// Stand-in for leJOS NXJ's PC library class lejos.pc.comm.NXTConnector (no registry serves it):
// instead of a Bluetooth link to the NXT brick it opens a TCP link to localhost on the port in
// the system property nxt.port (8689 when unset), where stubs/nxt/NXTBrick plays the brick.
package lejos.pc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class NXTConnector {

	Socket socket;
	DataInputStream dis;
	DataOutputStream dos;

	/**
	 * Ignores the url, unlike leJOS, where it picks the brick.
	 */
	public boolean connectTo(String url)
	{
		try
		{
			socket = new Socket("localhost", Integer.getInteger("nxt.port", 8689));
			dis = new DataInputStream(socket.getInputStream());
			dos = new DataOutputStream(socket.getOutputStream());
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public InputStream getInputStream()
	{
		return dis;
	}

	public OutputStream getOutputStream()
	{
		return dos;
	}

	public void close() throws IOException
	{
		socket.close();
	}
}
