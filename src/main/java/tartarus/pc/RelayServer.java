/*
 * Relays text commands between one TCP client and an NXT brick over Bluetooth. run accepts a
 * single client and opens the NXT link through BTCommunicator. It then reads the client character
 * by character, forwards each '$'-terminated command with a "-!" suffix, and returns the NXT's
 * numeric reply tagged with a running sequence number. Sensor-port settings are kept in
 * SensorState so they can be replayed after the link is dropped and reopened to run a program on
 * the brick. Opcode 14 first compiles, moves and uploads a Java program with the leJOS
 * command-line tools.
 */
package tartarus.pc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class RelayServer {

	ServerSocket providerSocket;
	Socket connection = null;
	int socket = 0;
	BufferedWriter out;
	BufferedReader in;
	int seq=0;
	int message;
	String msg="";
	NXTAvail checknxt=null;
	String files="";

	/**
	 * Indexed by sensor port minus one and holds the two-character opcode last sent for that port;
	 * for example "20-3" stores "20" at index 2.
	 */
	String SensorState[]= new String[10];

	RelayServer(int socket) {
		this.socket = socket;

	}

	void run() throws ClassNotFoundException, InterruptedException {
		try {
			msg = "";
			// The backlog allows 10 queued connections, but accept is called only once.
			providerSocket = new ServerSocket(socket, 10);
			System.out.println("Relay server started on " + socket);
			System.out.println("Waiting for connection");
			connection = providerSocket.accept();
			System.out.println("Connection received from " + connection.getInetAddress().getHostName());

			out = new BufferedWriter(new OutputStreamWriter(connection
					.getOutputStream(), "UTF-8"));
			out.flush();
			in = new BufferedReader(new InputStreamReader(connection
					.getInputStream()));

			// connect to nxt
			BTCommunicator tonxt = new BTCommunicator();
			boolean nxtconnect = tonxt.NXTconnect();
			if (nxtconnect == false)
			{
				sendMessage("failed-nxt");
				System.exit(1);
			}
			checknxt=new NXTAvail();
			System.out.println(">> Connected to NXT");
			sendMessage("started-nxt");
			
			boolean state = false;
			int flag = 0;
			do {
				// Framing: ''' is ignored, '#' marks the next command as a plain request (flag 1),
				// '$' ends a command, and -1 means the client closed.
				message = in.read();
				if (message == 39)
					continue;
				if (message == 35) {
					flag = 1;
					// The character right after '#' is dropped; the second read is then handled as
					// a normal character.
					message = in.read();
					message = in.read();
				}
				if (message == -1) // the client closed the connection
					break;
				if (message != 36) {
					msg += (char) message;
				} else if (flag == 1) {
					System.out.println("client>> " + msg);
					sendMessage("received-message");
					System.out.println(">> Requesting nxt...." + msg);
					tonxt.send(tonxt.dos, msg + "-!");
					System.out.println(">> Request sent");
					// A single 9999 reply is skipped; a second 9999 in a row starts a block that
					// is drained up to the next 9999.
					int frmnxt = tonxt.recv(tonxt.dis);
					if (frmnxt == 9999)
						frmnxt = tonxt.recv(tonxt.dis);
					if (frmnxt == 9999)
					{
						frmnxt = tonxt.recv(tonxt.dis);
						while (frmnxt != 9999)
						{
							frmnxt = tonxt.recv(tonxt.dis);
						}
					}
					// After 2220, each following value is one character of a file list, until 9999
					// ends it.
					if (frmnxt == 2220)
					{
						System.out.println(">> Files receive mode");
						files="";
						int filechar = tonxt.recv(tonxt.dis);
						while(true)
						{
							if (filechar == 9999)
							{	
								System.out.println(">> Files Received are:");
								System.out.println(files);
								break;
							}
							files=files+(char)filechar;
							filechar = tonxt.recv(tonxt.dis);
						}
					}
					System.out.println(">> Received message "+ frmnxt);
					if(frmnxt == 2220)
					{
						sendMessage(files+"-x"+seq);
					}
					else
					{
						sendMessage(frmnxt+"-x"+seq);
					}
					msg = "";
					flag = 0;

				}
				else {
					// msg must hold at least two characters here, or substring throws.
					String opcode = msg.substring(0, 2);
					String download="Make it dummy";
					// These opcodes carry the port after the dash at index 2, so substring(3) is
					// the port number, which must be 1 to 10 to fit the array.
					if (opcode.equals("20") || opcode.equals("21")
							|| opcode.equals("22") || opcode.equals("23")
							|| opcode.equals("48") || opcode.equals("49")
							|| opcode.equals("50") || opcode.equals("54")
							|| opcode.equals("56") || opcode.equals("57")
							|| opcode.equals("58")) {
						System.out.println("==>Port number For Current Sensor :"
								+ msg.substring(3));
						SensorState[Integer.parseInt(msg.substring(3)) - 1] = msg
								.substring(0, 2);

					}
					// The original 14 command is kept in download, and the NXT receives an 11
					// command instead.
					if(msg.substring(0, 2).equals("14"))
					{
						download = msg;
						msg="11"+"-"+"Dummy";
					}
					System.out.println("client>> " + msg);
					tonxt.send(tonxt.dos, msg + "-!");
					System.out.println(">> Data Sent To nxt ");
					int frmnxt = tonxt.recv(tonxt.dis);
					// A leading 9999 is skipped only for 11 replies.
					if (msg.substring(0, 2).equals("11")) {
						if (frmnxt == 9999)
							frmnxt = tonxt.recv(tonxt.dis);
					}
					String path = "C:\\Tartarus\\";
					if(download.substring(0,2).equals("14"))
					{
						// Expects 14-Name-Directory. It compiles Directory\Name.java with nxjc,
						// moves the class to path, uploads it with nxj, deletes Name.* in the
						// working directory, and forces the reply to 1110.
						String [] filepath=download.split("-");
						Runtime.getRuntime().exec(new String[] {"cmd", "/c", "nxjc", filepath[2]+"\\"+filepath[1]+".java"}).waitFor();
						Thread.sleep(10000);
						Runtime.getRuntime().exec(new String[] {"cmd", "/c", "move", filepath[2]+"\\"+filepath[1]+".class", path}).waitFor();
						Thread.sleep(10000);
						Runtime.getRuntime().exec(new String[] {"cmd", "/c", "nxj", "-b", "-n", "NXT", filepath[1]}).waitFor();
						Thread.sleep(15000);
						System.out.println(">> Program Downloaded Successfully");
						Runtime.getRuntime().exec(new String[] {"cmd", "/c", "del", filepath[1]+".*"});
						frmnxt= 1110;
					}
					// On 1110, poll every 500 ms until a fresh connection succeeds, close it, and
					// start nxtbin with nxj -r. Then reconnect, swap in the new link, and replay
					// the stored sensor settings.
					if (frmnxt == 1110) {
						System.out.println(">> Program executing ");
						// Disconnect nxt and then execute program again
						do
						{
							Thread.sleep(500); 
							state=checknxt.check_NXT();
						}while(state!=true);
						checknxt.conn.close();
						Thread.sleep(1000); 
						Runtime.getRuntime().exec("cmd  /c nxj -b -n NXT -r nxtbin  ").waitFor();
						Thread.sleep(15000); 
						System.out.println(">> Going to connect to NXT");
						// Reconnect nxt and set sensor values
						Thread.sleep(1000);
						BTCommunicator newnxt = new BTCommunicator();
						if (newnxt.NXTconnect() == false)
						{
							sendMessage("failed-nxt");
							System.exit(1);
						}
						Thread.sleep(5000);
						tonxt.close(tonxt.dis,tonxt.dos,tonxt.conn);
						tonxt = newnxt;
						// Only ports 1 to 4 are replayed.
						for (int j = 0; j < 4; j++) {
							if (SensorState[j] != null)

							{
								tonxt.send(tonxt.dos, SensorState[j] + "-"
										+ (j + 1) + "-!");
								System.out.println(">> Data Sent To nxt "
										+ SensorState[j]);
								frmnxt = tonxt.recv(tonxt.dis);
							}
						} // for loop

					} // 1110 if

					System.out.println(">> ACK received frm nxt");
					sendMessage(frmnxt+"-x"+seq);
					msg = "";
				}
				// '@' is checked after the character has been handled. Closing sends "@-!", waits
				// for the NXT's reply, closes its streams, and then tells the client.
				if (message == 64) // wait until '@' a message which indicates
									// the end of message
				{
					System.out.println("client>> Close Connection");
					System.out.println(">> Closing connection with nxt");
					tonxt.send(tonxt.dos, "@"+"-!");
					int frmnxt = tonxt.recv(tonxt.dis);
					System.out.println(">> ACK received from nxt for closing "+frmnxt);
					Thread.sleep(500);
					tonxt.close(tonxt.dis,tonxt.dos,tonxt.conn);
					System.out.println(">> Stream closed with NXT");
					sendMessage("close-message");
					break;
				}
				// Wraps the counter: after 4000000 the next value is -399999.
				if(seq==4000000)
					seq=-400000;
				seq++;
			} while (true);
			System.out.println("server>> Closing Connection...");
		} catch (IOException ioException) {
			ioException.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
				if (providerSocket != null)
					providerSocket.close();
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}

	}

	void sendMessage(String msg) {
		try {
			// Every reply ends with '.' and a newline; for example, reply 5 at seq 3 is sent as
			// "5-x3.\n".
			out.write(msg+".\n");
			out.flush();
			System.out.println("server>> " + msg);
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}
	}

	public static void main(String args[]) throws ClassNotFoundException,
			InterruptedException, IOException {
		int socket = 0;
		String port = null;

		// The port defaults to 8688; a non-numeric argument makes parseInt throw.
		if (args.length < 1) {
			System.out
					.println("Starting relay server on default port 8688...");
			port = "8688";
		} else {
			port = args[0];
		}

		socket = Integer.parseInt(port);
		RelayServer server = new RelayServer(socket);
		server.run();
	}
}
