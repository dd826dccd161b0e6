/*
 * Runs RelayServer end to end against a brick on the port named by the nxt.port system property: a
 * scripted one from playBrick, or NXTBrick.main in the second test. session starts the relay in a
 * daemon thread, writes the client's whole script at once and returns the reply lines. Because
 * nxt.port is global, the brick must be set up before session runs.
 */
package tartarus.pc;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import nxt.NXTBrick;

public class RelayServerTest {

	@Test(timeout = 30000)
	public void relaysSensorsRequestsFileListsAndCloseOrDrop() throws Exception
	{
		Map<String, int[]> brick = new HashMap<>();
		brick.put("20-1-!", new int[] { 20 });
		// 21-3 is answered with two ints, 9999 and then 21.
		brick.put("21-3-!", new int[] { 9999, 21 });
		brick.put("31-1-!", fileList("a.nxj b.nxj"));
		brick.put("31-2-!", fileList("c.nxj"));
		brick.put("@-!", new int[] { 0 });
		playBrick(brick);
		assertEquals(Arrays.asList("started-nxt.", "20-x4.", "received-message.", "21-x9.", "received-message.",
				"a.nxj b.nxj-x14.", "received-message.", "c.nxj-x19.", "close-message."),
				session("20-1$#:21-3$#:31-1$#:31-2$@"));
		// A fresh scripted brick is needed, since each one accepts a single link; this script ends
		// without the @ message.
		playBrick(brick);
		assertEquals(Arrays.asList("started-nxt.", "20-x4."), session("20-1$"));
	}

	@Test(timeout = 120000)
	public void downloadsRunsAndReconnectsWithTheSensors() throws Exception
	{
		Path log = Paths.get("cmd.log");
		Files.deleteIfExists(log);
		// Binding port 0 and closing at once picks a port that was free a moment ago for NXTBrick
		// to bind.
		ServerSocket free = new ServerSocket(0);
		System.setProperty("nxt.port", "" + free.getLocalPort());
		free.close();
		Thread brick = new Thread(() -> {
			try
			{
				NXTBrick.main(new String[0]);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		});
		brick.setDaemon(true);
		brick.start();
		NXTAvail avail = new NXTAvail();
		// Polls until NXTBrick listens, then closes the probe's link so NXTBrick, which serves one
		// link at a time, can accept the relay.
		while (!avail.check_NXT())
			Thread.sleep(100);
		avail.conn.close();
		assertEquals(Arrays.asList("started-nxt.", "20-x4.", "20-x23.", "received-message.", "21-x28.",
				"close-message."), session("20-1$14-Drive-C:\\robots$#:21-3$@"));
		assertEquals(Arrays.asList("cmd /c nxjc C:\\robots\\Drive.java",
				"cmd /c move C:\\robots\\Drive.class C:\\Tartarus\\", "cmd /c nxj -b -n NXT Drive",
				"cmd /c del Drive.*", "cmd /c nxj -b -n NXT -r nxtbin"), Files.readAllLines(log));
	}

	// The brick's answer to a file request: 2220, one int per char, 9999.
	static int[] fileList(String names)
	{
		// For "c.nxj" this gives 7 ints: 2220, 99, 46, 110, 120, 106, 9999.
		int[] answer = new int[names.length() + 2];
		answer[0] = 2220;
		for (int i = 0; i < names.length(); i++)
			answer[i + 1] = names.charAt(i);
		answer[names.length() + 1] = 9999;
		return answer;
	}

	// Plays the brick on nxt.port for one link: answers each message with the ints given for it.
	static void playBrick(Map<String, int[]> answers) throws IOException
	{
		ServerSocket server = new ServerSocket(0);
		System.setProperty("nxt.port", "" + server.getLocalPort());
		Thread brick = new Thread(() -> {
			try (Socket link = server.accept())
			{
				DataInputStream dis = new DataInputStream(link.getInputStream());
				DataOutputStream dos = new DataOutputStream(link.getOutputStream());
				while (true)
				{
					String msg = "";
					// readChar takes two bytes per char, matching writeChars on the sending side;
					// the map keys keep the "-!" end.
					while (!msg.endsWith("-!"))
						msg += dis.readChar();
					// Every message the relay sends must be a key, else get returns null and the
					// loop throws.
					for (int answer : answers.get(msg))
						dos.writeInt(answer);
				}
			}
			catch (IOException e)
			{
				// the relay closed the link
			}
		});
		brick.setDaemon(true);
		brick.start();
	}

	// Starts the relay on a free port, sends the client's messages and returns its answers.
	static List<String> session(String messages) throws Exception
	{
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Thread relay = new Thread(() -> {
			try
			{
				new RelayServer(port).run();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		relay.setDaemon(true);
		relay.start();
		Socket client = null;
		while (client == null)
		{
			try
			{
				client = new Socket("localhost", port);
			}
			catch (ConnectException e)
			{
				Thread.sleep(100);
			}
		}
		client.getOutputStream().write(messages.getBytes("UTF-8"));
		// Shutting down output gives the relay end of stream after the script's last message.
		client.shutdownOutput();
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
		List<String> answers = new ArrayList<>();
		// readLine returns null once the relay closes its side of the link.
		for (String line = in.readLine(); line != null; line = in.readLine())
			answers.add(line);
		client.close();
		return answers;
	}
}
