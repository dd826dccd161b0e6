/*
 * Tries once per call to open a Bluetooth connection to an NXT through the leJOS NXTConnector,
 * keeping its data streams on success; main repeats the attempt until it succeeds.
 */
package tartarus.pc;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import lejos.pc.comm.NXTConnector;

public class NXTAvail {

	public NXTConnector conn =new NXTConnector();
	DataOutputStream dos;
	DataInputStream dis;

	public boolean check_NXT()
	{
		boolean check=conn.connectTo("btspp://");
		if (check==false)
		{
			System.err.println("NXT Busy!");
			return false;
		}
		else
			System.out.println("NXT Connected!!");
			dos = (DataOutputStream)conn.getOutputStream();
			dis = (DataInputStream)conn.getInputStream();
			return true;

	}

	public static void main(String args[])
	{
		NXTAvail nxt=new NXTAvail();
		boolean check;
		do
		{
			// Retries immediately, with no pause between attempts.
			check=nxt.check_NXT();
		}while(check!=true);
		System.out.print(" NXT is available now start your proceesing");
	}	
}
