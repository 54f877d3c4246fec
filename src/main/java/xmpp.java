/*
 * Drives a Smack XMPP connection for a small command-line client. connect() must run first: it
 * creates the connection object that every other method reads, and only login() checks whether
 * that connection is up. The recipient address stored by setTo() is shared state: sendMessage()
 * and getId() both read it, and getId() rewrites it. sendFile() works on its own fixed file and
 * contact, starting a transfer and polling it once per second until it ends.
 */
import java.io.File;
import java.util.Collection;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

public class xmpp { 
    
    /**
     * Null until connect() runs; assigned before connecting, so it stays non-null even when
     * connecting fails.
     */
    XMPPConnection connection;
    FileTransferManager manager;
    /**
     * Recipient address for sendMessage() and getId(); getId() may replace it with a fuller
     * address.
     */
    String to;
        
    public void connect() {
        // Connects to the host in the system property xmpp.host (default 172.16.0.7) on port 5222; the third argument is the XMPP service name.
        ConnectionConfiguration config = new ConnectionConfiguration(System.getProperty("xmpp.host", "172.16.0.7"), 5222, "service.example"); 
        connection = new XMPPConnection(config); 

         try {
          connection.connect();
          // Registers service discovery for this connection so peers can query its features, such
          // as the file-transfer support enabled in sendFile().
          new ServiceDiscoveryManager(connection);
          System.out.print(connection.isConnected());
         } catch (Exception e) {
             System.out.print(e.getMessage());
         }
	}
	
	
	public void login(){

        if (connection != null && connection.isConnected()) {

			try {
                    connection.login("testuser@chat.example", "PASSWORD");
			}
			catch (XMPPException e) {
				e.printStackTrace();
                                System.out.print(e.getMessage());
			}
		}

	}
	
    public void setTo(String to){
         this.to = to;
    }
	
    public void sendMessage(String message){
                // Each call opens a new chat to the stored recipient; the listener prints any
                // replies arriving on that chat.
                Chat chat = connection.getChatManager().createChat(to, new MessageListener() {
			public void processMessage(Chat chat, Message message){

				System.out.println("Received message:>" + message.getBody());

			}

		});

		try {

			// Send the message using the chat.

			chat.sendMessage(message);

		} catch (XMPPException e) {

			e.printStackTrace();

		}
    }

    
    /**
    *  Prints the users in the client's roster.
	*/

	public void displayBuddyList(){

		Roster roster = connection.getRoster();

		Collection<RosterEntry> entries = roster.getEntries();

		System.out.println("\n\n" + entries.size() + " contactos:");

		for(RosterEntry r:entries) {

			System.out.println(r);

		}

	}
	
	public String getId(){
		Roster roster = connection.getRoster();
		// Relies on setTo() having stored an address; the presence is read from the roster's
		// current data.
		Presence presence = roster.getPresence(to);
		// Overwrites the recipient stored by setTo() with the full address it is present at.
		to = presence.getFrom();
		System.out.println("You entered : " + to);
	   return to;	
	}

	public void setStatus(boolean available, String status){
		// Set the status.

		Presence presence = new Presence(available ? Presence.Type.available : Presence.Type.unavailable);

		// The mode is available whichever type the flag selected.
		presence.setMode(Presence.Mode.available);

		// Servers use priority to pick among a user's resources; XMPP allows -128 to 127.
		presence.setPriority(50);

		presence.setStatus(status);

		connection.sendPacket(presence);
	}
	
	public void sendFile(){
		// Local manager, separate from the field of the same name.
		FileTransferManager manager = new FileTransferManager(connection); 
		// Advertises file-transfer support on this connection before the transfer is created.
		FileTransferNegotiator.setServiceEnabled(connection, true); 
		OutgoingFileTransfer transfer = manager.createOutgoingFileTransfer("contact@chat.example");

		try {
			 File f = new File("x.txt");
			 f.getTotalSpace();
			 // Starts the transfer, which then runs in the background; the text is the description
			 // offered to the receiver.
			 transfer.sendFile(f, "You won't believe this!");; 
		 } 
		 catch (Exception e) { 
             e.printStackTrace();
			// If the transfer cannot start, nothing is polled.
			return;
                 } 
		// Interruptions of the sleep are printed, and polling continues until the transfer reports
		// done.
		while (!transfer.isDone()) { 
                try { 
					// Sleep to let the process do its thing 
					Thread.sleep(1000L); 
					} 
                catch (Exception e) { 
                    System.out.println(e.getMessage());
						} 
                if (transfer.getStatus().equals(FileTransfer.Status.error)) { 
                    System.out.println("ERROR!!! " + transfer.getError());
					} 
                else { 
                    System.out.println(transfer.getStatus());
                    System.out.println(transfer.getProgress()); 
					} 
                System.out.println("Status :: "+ transfer.getStatus() + " | Error :: " + transfer.getError() + " | Exception :: " + transfer.getException()); 
					}
		System.out.println("Is it done? " + transfer.isDone()); 
		}
	
	//Clean up when done 
	public void disconnect(){
	 // Requires connect() to have run, since the field is dereferenced directly.
	 connection.disconnect(); 
	 } 
}
