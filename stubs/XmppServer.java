// Stand-in for the XMPP server that the client connects to: it does only what this client asks of a server.
// Start: java stubs/XmppServer.java [accounts-file]  (default stubs/accounts.properties, lines jid=password)
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.*;

public class XmppServer {
	static final Properties accounts = new Properties();
	static final List<XmppServer> sessions = new CopyOnWriteArrayList<>();
	// A stream header or a whole top-level element: no stanza of this client holds an element of its own name.
	static final Pattern element = Pattern.compile("(?s)\\s*(<stream:stream[^>]*>|<([\\w:]+)[^>]*/>|<([\\w:]+)[^>]*>.*?</\\3>)");
	Writer out;
	String account, jid, presence;

	public static void main(String[] args) throws IOException {
		accounts.load(new FileReader(args.length > 0 ? args[0] : "stubs/accounts.properties"));
		ServerSocket server = new ServerSocket(5222, 50, InetAddress.getByName("127.0.0.1"));
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> new XmppServer().run(socket)).start();
		}
	}

	synchronized void send(String xml) {
		try {
			out.write(xml);
			out.flush();
		} catch (IOException e) {
			// the session is gone: run() drops it
		}
	}

	void run(Socket socket) {
		sessions.add(this);
		try (Socket s = socket) {
			out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
			Reader in = new InputStreamReader(s.getInputStream(), "UTF-8");
			StringBuilder buf = new StringBuilder();
			char[] chunk = new char[8192];
			for (int n; (n = in.read(chunk)) > 0; ) {
				buf.append(chunk, 0, n);
				for (Matcher m; (m = element.matcher(buf)).lookingAt(); buf.delete(0, m.end())) handle(m.group(1));
			}
		} catch (IOException e) {
		} finally {
			sessions.remove(this);
		}
	}

	static String attr(String el, String name) {
		Matcher m = Pattern.compile("\\s" + name + "=[\"']([^\"']*)").matcher(el.substring(0, el.indexOf('>')));
		return m.find() ? m.group(1) : null;
	}

	// The element with from set to the given JID in place of any from that the client wrote.
	static String from(String el, String jid) {
		int head = el.indexOf('>');
		return el.substring(0, head).replaceFirst("\\sfrom=[\"'][^\"']*[\"']", "").replaceFirst("^<[^\\s/>]+", "$0 from='" + jid + "'") + el.substring(head);
	}

	static String bare(String jid) {
		return jid.replaceFirst("/.*", "");
	}

	void handle(String el) {
		String to = attr(el, "to"), type = attr(el, "type");
		if (el.startsWith("<stream:stream")) {
			send("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='"
					+ hashCode() + "' version='1.0'><stream:features>" + (account == null
					? "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
					: "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>")
					+ "</stream:features>");
		} else if (el.startsWith("<auth")) {
			String[] plain = new String(Base64.getDecoder().decode(el.replaceAll("<[^>]*>", "").trim())).split("\0");
			if (plain.length == 3 && plain[2].equals(accounts.getProperty(plain[1]))) account = plain[1];
			send(account != null ? "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>"
					: "<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
		} else if (account == null) {
			return;
		} else if (to != null && accounts.containsKey(bare(to))) {
			String routed = from(el, jid);
			for (XmppServer s : sessions)
				if (s.jid != null && (s.jid.equals(to) || bare(s.jid).equals(to))) s.send(routed);
		} else if (el.startsWith("<presence") && to == null) {
			String routed = from(el, jid);
			presence = "unavailable".equals(type) ? null : routed;
			for (XmppServer s : sessions)
				if (s != this && s.jid != null) s.send(routed);
		} else if (el.startsWith("<iq") && ("get".equals(type) || "set".equals(type))) {
			if (el.contains("xmpp-bind")) jid = account + "/" + el.replaceAll("(?s).*<resource>|</resource>.*", "");
			String reply = "<iq id='" + attr(el, "id") + "' to='" + jid + "' type='result'>";
			if (el.contains("xmpp-bind")) {
				send(reply + "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + jid + "</jid></bind></iq>");
			} else if (el.contains("xmpp-session")) {
				send(reply + "</iq>");
			} else if (el.contains("jabber:iq:roster") && "get".equals(type)) {
				String items = "";
				for (String other : accounts.stringPropertyNames())
					if (!other.equals(account)) items += "<item jid='" + other + "' subscription='both'/>";
				// The others' presences come before the roster, so the client knows who is online once it has the roster.
				for (XmppServer s : sessions)
					if (s != this && s.presence != null) send(s.presence);
				send(reply + "<query xmlns='jabber:iq:roster'>" + items + "</query></iq>");
			} else {
				send(reply.replace("'result'", "'error'") + "<error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
			}
		}
	}
}
