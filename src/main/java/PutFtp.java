/*
 * Uploads one local file to an FTP server in binary passive mode, writing the protocol commands by
 * hand. Init connects, logs in, sets type I, opens the passive data socket and sends STOR, and
 * returns 0 once the server waits for data. Write then copies up to 8192 bytes per call, and Close
 * ends the data stream, reads the final reply and sends QUIT. Callers keep that order: Init, Write
 * while it returns a positive count, then Close. Every reply line is printed prefixed with the
 * host.
 */
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.Socket;

class PutFtp {
    private final int CTRLPORT = 21;
    private Socket ctrlSocket;
    private PrintWriter ctrlOutput;
    private BufferedReader ctrlInput;
    private Socket dataSocket;
    private DataOutputStream dataOutput;
    private RandomAccessFile file;
    private String ipaddr;

    public int Init(String hostName, String userName, String password, String sendFileName, String storFileName) {
        try {
        	ipaddr = hostName;
			System.out.println( ipaddr + " : " + "------------------------------" );
			System.out.println( ipaddr + " : " + "hostName     = " + hostName );
			System.out.println( ipaddr + " : " + "userName     = " + userName );
			System.out.println( ipaddr + " : " + "password     = " + "********" );
			System.out.println( ipaddr + " : " + "sendFileName = " + sendFileName );
			System.out.println( ipaddr + " : " + "storFileName = " + storFileName );
			System.out.println( ipaddr + " : " + "------------------------------" );

            ctrlSocket = null;
            // Up to 60 tries, waiting one second after each failed connect, so an unreachable host
            // gives up after about a minute.
            for (int i = 0; i < 60; i++) {
                try {
                	System.out.println("try to connect ftp server...");
                    ctrlSocket = new Socket(hostName, CTRLPORT);
                    if (ctrlSocket != null) {
                        break;
                    }
                } catch (Exception e) {
                    Thread.sleep(1000);
                }
            }
            if (ctrlSocket == null) {
                return -1;
            }
            // A 30 s read timeout makes a silent server throw from readLine, which ends Init with
            // -1.
            ctrlSocket.setSoTimeout(30000);
            ctrlOutput = new PrintWriter(ctrlSocket.getOutputStream());
            ctrlInput = new BufferedReader(new InputStreamReader(ctrlSocket.getInputStream()));
            // ログイン応答を待つ
			String line = ctrlInput.readLine();
			System.out.println( ipaddr + " : " + "HEAD: " + line );
			// A multi-line reply has a '-' as its fourth character, as in "220-", on each line but
			// the last, so reading goes on to the final "220 " line; a line shorter than four
			// characters throws and Init returns -1.
			while(line.charAt(3)=='-') {
				line = ctrlInput.readLine();
				System.out.println( ipaddr + " : " + "HEAD: " + line );
			}
            // USER
            ctrlOutput.println( "USER " + userName );
            ctrlOutput.flush();
            // 応答を待つ
			line = ctrlInput.readLine();
			System.out.println( ipaddr + " : " + "USER: " + line );
			while(line.charAt(3)=='-') {
				line = ctrlInput.readLine();
				System.out.println( ipaddr + " : " + "USER: " + line );
			}
            // PASS
            ctrlOutput.println( "PASS " + password );
            ctrlOutput.flush();
            // 応答を待つ
			line = ctrlInput.readLine();
			System.out.println( ipaddr + " : " + "PASS: " + line );
			while(line.charAt(3)=='-') {
				line = ctrlInput.readLine();
				System.out.println( ipaddr + " : " + "PASS: " + line );
			}
			// Only 230 counts as logged in; any other code, such as 530, stops here.
			if ( !line.startsWith("230") ) {
				System.out.println( ipaddr + " : " + "PASS Error." );
				return -1;
			}
            // TYPE I
            ctrlOutput.println("TYPE I");
            ctrlOutput.flush();
            // 応答を待つ
			line = ctrlInput.readLine();
			System.out.println( ipaddr + " : " + "TYPE: " + line );
			while(line.charAt(3)=='-') {
				line = ctrlInput.readLine();
				System.out.println( ipaddr + " : " + "TYPE: " + line );
			}
            // PASV
            ctrlOutput.println("PASV");
            ctrlOutput.flush();
            // 応答を待つ
			line = ctrlInput.readLine();
			System.out.println( ipaddr + " : " + "PASV: " + line );
			while(line.charAt(3)=='-') {
				line = ctrlInput.readLine();
				System.out.println( ipaddr + " : " + "PASV: " + line );
			}
			if ( !line.startsWith("227") ) {
				System.out.println( ipaddr + " : " + "PASV Mode Error." );
				return(-1);
			}
        	// ポート番号を取り出す
			String tmp = line.substring(line.indexOf("(")+1,line.lastIndexOf(")"));
			String[] num = tmp.split(",");
	        int port = Integer.parseInt(num[4]) * 256 + Integer.parseInt(num[5]);
            // データソケットの作成
	        InetAddress hostAddress = ctrlSocket.getInetAddress();
            dataSocket = new Socket(hostAddress, port);
            dataSocket.setSoTimeout(30000);
            // STOR
            ctrlOutput.println( "STOR " + storFileName );
            ctrlOutput.flush();
            // 応答を待つ
			line = ctrlInput.readLine();
			System.out.println( ipaddr + " : " + "STOR: " + line );
			while(line.charAt(3)=='-') {
				line = ctrlInput.readLine();
				System.out.println( ipaddr + " : " + "STOR: " + line );
			}
			// Only a 1xx reply (125 or 150) means the server waits for the data.
			if ( !line.startsWith("1") ) {
				System.out.println( ipaddr + " : " + "STOR Error." );
				return -1;
			}
            // データ転送
            dataOutput = new DataOutputStream(dataSocket.getOutputStream());
            // The local file is opened only after the server accepted STOR.
            file = new RandomAccessFile(sendFileName, "r");
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns the bytes sent, -1 at end of file, or -1 on any error, so a caller loop stops on
     * either.
     */
    public int Write() {
        byte buff[] = new byte[8192];
        try {
        	int n;
        	if ( (n = file.read(buff)) > 0 ) {
        		dataOutput.write(buff, 0, n);
        	}
        	return(n);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return(-1);
    }

    /**
     * The data socket is closed first so the server sees end of file and sends the final transfer
     * reply read below. The sockets are closed in any case, also after a failed Init.
     */
    public void Close() {
        try {
            file.close();
            dataOutput.close();
            dataSocket.close();
            // 応答を待つ
			String line = ctrlInput.readLine();
			System.out.println( ipaddr + " : " + "STOR: " + line );
			while(line.charAt(3)=='-') {
				line = ctrlInput.readLine();
				System.out.println( ipaddr + " : " + "STOR: " + line );
			}
            // QUIT
            ctrlOutput.println("QUIT");
            ctrlOutput.flush();
            // 応答を待つ
			line = ctrlInput.readLine();
			System.out.println( ipaddr + " : " + "QUIT: " + line );
			while(line.charAt(3)=='-') {
				line = ctrlInput.readLine();
				System.out.println( ipaddr + " : " + "QUIT: " + line );
			}
            ctrlOutput.close();
            ctrlInput.close();
            ctrlSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // If Init stopped early, file.close above throws and control lands here, still
                // closing both sockets.
                if (dataSocket != null) dataSocket.close();
                if (ctrlSocket != null) ctrlSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
