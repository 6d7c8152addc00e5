/*
 * Logs into a device over Telnet port 23 through Apache Commons Net and runs shell commands. The
 * constructor answers the login and password prompts when given, then waits for the "# " prompt.
 * sendCommand writes a line and returns all output up to the next prompt. Each character read is
 * echoed to standard output. Read and write failures are printed and rethrown.
 */
import java.io.InputStream;
import java.io.PrintStream;

import org.apache.commons.net.telnet.TelnetClient;

public class Telnet {
    private TelnetClient telnet = new TelnetClient();
    private InputStream in;
    private PrintStream out;
    private char prompt = '#';
    FelcomUpdate parent;

    public Telnet(FelcomUpdate p, String server, String user, String password) throws Exception {
    	parent = p;
    	// LANに未接続
    	try {
    		// A failed connect is printed with code 101 and not rethrown here.
    		telnet.connect(server, 23);
		} catch (Exception e) {
			System.out.println( "Please check LAN connection and Firewall (and try again). (101)" );
			e.printStackTrace();
		}

        in = telnet.getInputStream();
        out = new PrintStream(telnet.getOutputStream());

        // On a failed read the caller has no object to disconnect, so it is disconnected here.
        try {
            // A null user or password skips waiting for that prompt.
            if (user != null) {
                readUntil("login: ");
                write(user);
            }

            if (password != null) {
                readUntil("Password: ");
                write(password);
            }

            // With prompt '#' the pattern is "# ", the shell prompt.
            readUntil(prompt + " ");
        } catch (Exception e) {
            disconnect();
            throw e;
        }
    }

    public void su(String password) throws Exception {
        try {
            write("su");
            readUntil("Password: ");
            write(password);
            prompt = '#';
            readUntil(prompt + " ");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public String readUntil(String pattern) throws Exception {
    	return(readUntil(pattern, true));
    }

    public String readUntil(String pattern, boolean err_out) throws Exception {
        // The cheap last-character test guards endsWith, so a String is built only when a char
        // could end the pattern; for "login: " that is each space. An empty pattern throws here.
        char lastChar = pattern.charAt(pattern.length() - 1);
        StringBuffer sb = new StringBuffer();
        char ch;
        System.out.print("read = [");
        try {
            do {
                int c = in.read();
                if (c == -1) {
                    System.out.println("]");
                    System.out.print("[return -1, end of stream.");
                    // End of stream is turned into an exception so the caller never waits on a
                    // closed connection.
                    throw new Exception();
                }
                ch = (char)c;
                System.out.print(ch);
                sb.append(ch);
            } while (ch != lastChar || !sb.toString().endsWith(pattern));
            System.out.println("]");
            return sb.toString();
        } catch (Exception e) {
        	System.out.println("]");
        	// With err_out false the failure is still printed and rethrown, only without the (103)
        	// hint.
        	if(err_out) {
				System.out.println( "Please check LAN connection and Firewall (and try again). (103)" );
        	}
    		e.printStackTrace();
    		throw e;
        }
    }

    public void write(String value) throws Exception {
        // LANに未接続
    	try {
    		out.println(value);
    		out.flush();
    		System.out.println("write = [" + value + "]");
		} catch (Exception e) {
			System.out.println( "Please check LAN connection and Firewall (and try again). (102)" );
			e.printStackTrace();
			throw e;
		}
    }

    public String sendCommand(String command) throws Exception {
    	boolean err_out = true;
    	write(command);
    	// After "reboot" the connection may close, so a failed read then prints no (103) hint.
    	if(command.equals("reboot")) err_out = false;
        return(readUntil(prompt + " ", err_out));
    }

    /**
     * Errors while disconnecting are printed, never thrown.
     */
    public void disconnect() {
        try {
            telnet.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
