/*
 * Tests the xmpp client class and the Main program end to end against a local server process
 * started once for the whole class. A second connection, logged in as the contact, watches what
 * the client sends and can answer it. After setup, standard output goes into a shared buffer, so
 * tests check printed text by searching that buffer. Main runs in a child process, and its
 * combined output comes back as a string.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.util.concurrent.*;

import org.jivesoftware.smack.*;
import org.jivesoftware.smack.filter.FromContainsFilter;
import org.jivesoftware.smack.packet.*;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.junit.*;

// Runs against stubs/XmppServer.java, with contact@chat.example/R logged in as the contact's own client.
public class XmppTest {
	static final String JAVA = System.getProperty("java.home") + "/bin/java";
	/**
	 * Nothing here resets this buffer, so text printed by earlier tests stays in it.
	 */
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	static Process server;
	static XMPPConnection contact;

	@BeforeClass
	public static void start() throws Exception {
		// The server may not be listening yet when this returns, hence the connect retries below.
		server = new ProcessBuilder(JAVA, "stubs/XmppServer.java").inheritIO().start();
		System.setProperty("xmpp.host", "127.0.0.1");
		contact = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "service.example"));
		// Tries to connect up to 151 times, 200 ms apart (about 30 seconds), while the server
		// starts; the failure at i == 150 is rethrown.
		for (int i = 0; !contact.isConnected(); i++) {
			try {
				contact.connect();
			} catch (XMPPException e) {
				if (i == 150) throw e;
				Thread.sleep(200);
			}
		}
		contact.login("contact@chat.example", "PASSWORD", "R");
		System.setOut(new PrintStream(out, true));
	}

	@AfterClass
	public static void stop() {
		server.destroy();
	}

	static xmpp user() {
		xmpp x = new xmpp();
		x.connect();
		x.login();
		return x;
	}

	static String runMain(String args) throws IOException {
		String command = JAVA + " -Dxmpp.host=127.0.0.1 -cp " + System.getProperty("surefire.test.class.path") + " Main " + args;
		return new String(new ProcessBuilder(command.split(" ")).redirectErrorStream(true).start().getInputStream().readAllBytes());
	}

	@Test
	public void mainSendsStatusAndMessageAndPrintsRecipientAddress() throws Exception {
		PacketCollector got = contact.createPacketCollector(new FromContainsFilter("testuser@chat.example"));
		assertEquals("1no", runMain("contact@chat.example").trim());
		// With only a recipient given, nothing from the test user may reach the contact within one
		// second.
		assertNull(got.nextResult(1000));

		String output = runMain("contact@chat.example hola"), xml = "";
		assertTrue(output, output.startsWith("2true") && output.contains("You entered : contact@chat.example/R\n"));
		// Collects stanzas until one has a body or 5 seconds pass with no stanza, so the presence
		// sent before the message is included.
		for (Packet p; !xml.contains("<body>") && (p = got.nextResult(5000)) != null; ) xml += p.toXML();
		assertTrue(xml, xml.contains("<status>siiii estoyyyy</status><priority>50</priority>") && xml.contains("<body>hola</body>"));
	}

	@Test
	public void replyOnTheChatIsPrinted() throws Exception {
		PacketCollector got = contact.createPacketCollector(p -> p instanceof Message);
		xmpp x = user();
		x.setTo("contact@chat.example");
		x.sendMessage("hola");
		Message reply = (Message) got.nextResult(5000);
		// Turns the received stanza around so it goes back to the client's full address.
		reply.setTo(reply.getFrom());
		reply.setBody("que tal");
		contact.sendPacket(reply);
		// Polls up to 50 times at 100 ms, because the reply is printed on another thread.
		for (int i = 0; i < 50 && !out.toString().contains("Received message:>que tal"); i++) Thread.sleep(100);
		assertTrue(out.toString(), out.toString().contains("Received message:>que tal"));
	}

	@Test
	public void buddyListPrintsCountAndContacts() {
		user().displayBuddyList();
		assertTrue(out.toString(), out.toString().contains("1 contactos:\ncontact@chat.example\n"));
	}

	@Test(timeout = 20000)
	public void sendFileDeliversTheSameBytes() throws Exception {
		Path file = Files.write(Paths.get("x.txt"), "bytes of x.txt\n".getBytes());
		CompletableFuture<String> received = new CompletableFuture<>();
		new FileTransferManager(contact).addFileTransferListener(request -> new Thread(() -> {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				request.accept().recieveFile().transferTo(bytes);
			} catch (Exception e) {
				// Smack's in-band stream throws, in place of the end, when the sender's close came before this read
			}
			// Completes even if reading ended in an exception, with the description and the bytes
			// read so far joined by "|".
			received.complete(request.getDescription() + "|" + bytes);
		}).start());
		try {
			user().sendFile();
			assertEquals("You won't believe this!|bytes of x.txt\n", received.get(10, TimeUnit.SECONDS));
			assertTrue(out.toString(), out.toString().contains("Is it done? true"));
		} finally {
			Files.delete(file);
		}
		// Runs after x.txt is deleted; the test only needs it to return without throwing within
		// the timeout.
		user().sendFile();
	}

	@Test
	public void disconnectClosesAndContactSeesUnavailable() {
		xmpp x = user();
		String user = x.connection.getUser();
		// Matches only an unavailable presence from this session's full address.
		PacketCollector got = contact.createPacketCollector(p -> user.equals(p.getFrom()) && p instanceof Presence && !((Presence) p).isAvailable());
		x.disconnect();
		assertFalse(x.connection.isConnected());
		assertNotNull(got.nextResult(5000));
	}

	@Test
	public void unreachableServerIsPrintedAndLoginSkipped() {
		System.setProperty("xmpp.host", "127.0.0.2");
		try {
			assertFalse(user().connection.isConnected());
			assertTrue(out.toString(), out.toString().contains("127.0.0.2:5222"));
		} finally {
			System.setProperty("xmpp.host", "127.0.0.1");
		}
	}
}
