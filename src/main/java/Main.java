/**
 * Sends one chat message from the command line: exactly two arguments (recipient, text) are
 * required, otherwise it prints no and exits.
 */
public class Main {

    public static void main(String[] args) {
       System.out.print(args.length);
       if(args.length == 2) {
            xmpp x = new xmpp();
            x.connect();
            x.login();
            x.setStatus(true, "siiii estoyyyy");
            x.setTo(args[0]);
            x.sendMessage(args[1]);
            System.out.println(x.getId());
        } else
       System.out.println("no");
        System.exit(0);
    }

}
