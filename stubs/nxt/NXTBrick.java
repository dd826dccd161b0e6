// Stand-in for the NXT brick and the relay program on it: serves one link at a time on the
// port in the system property nxt.port (8689 when unset). It reads chars up to "-!", prints the
// message and answers with an int: 1110 to "11-..." (a program starts, the link ends), else the
// message's leading number, 0 where there is none; after answering "@" the link ends.
// Start: java -cp target/classes nxt.NXTBrick
package nxt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class NXTBrick {

	public static void main(String args[]) throws IOException
	{
		ServerSocket server = new ServerSocket(Integer.getInteger("nxt.port", 8689));
		System.out.println("NXT brick stand-in on " + server.getLocalPort());
		while (true)
		{
			try (Socket link = server.accept())
			{
				DataInputStream dis = new DataInputStream(link.getInputStream());
				DataOutputStream dos = new DataOutputStream(link.getOutputStream());
				boolean open = true;
				while (open)
				{
					String msg = "";
					while (!msg.endsWith("-!"))
						msg += dis.readChar();
					msg = msg.substring(0, msg.length() - 2);
					System.out.println("nxt>> " + msg);
					String number = msg.replaceAll("^(\\d*).*$", "$1");
					int answer = number.isEmpty() ? 0 : Integer.parseInt(number);
					if (msg.startsWith("11-"))
						answer = 1110;
					dos.writeInt(answer);
					dos.flush();
					open = answer != 1110 && !msg.equals("@");
				}
			}
			catch (IOException e)
			{
				// the other side closed the link
			}
		}
	}
}
