/*
 * Checks that NXTAvail.check_NXT is true while a local socket listens on the port put in nxt.port,
 * and false once that socket closes.
 */
package tartarus.pc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

public class NXTAvailTest {

	@Test
	public void checkNXTIsTrueOnlyWhileTheBrickAnswers() throws Exception
	{
		ServerSocket brick = new ServerSocket(0);
		System.setProperty("nxt.port", "" + brick.getLocalPort());
		assertTrue(new NXTAvail().check_NXT());
		brick.close();
		assertFalse(new NXTAvail().check_NXT());
	}
}
