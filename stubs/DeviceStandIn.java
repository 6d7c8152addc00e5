/*
 * Stand-in for a terminal device (a Comm Unit, a Handset or an Incoming Indicator) on the test LAN
 * that stubs/lan.sh builds; it is not the device's software. One process is one device. It answers
 * REQ IDENTIFY on UDP port 7777, follows the MSG NOTIFY messages _SYS:MAINTE, _SYS:FLASHCP and
 * _SYS:REBOOT, takes uploads by FTP (Apache FtpServer) on port 21 with the accounts the program
 * uses, and answers the telnet commands the program sends on port 23, md5sum -c computed on the
 * stored files. When it flashes, each image's version is the text the uploaded image holds.
 *
 * java DeviceStandIn <folder> <kind> <macaddr> <ipaddr> <softver> [<progver[0]> ... <progver[11]>]
 *   kind: HUBCPU, HANDSET or "INCOMING INDICATOR"; folder: where the uploads are stored
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class DeviceStandIn {
	static final String PROMPT = "MAINTENANCE # ";

	//--------------------------------------------------------------------------------------------
	// Which progver entry holds which image type
	//--------------------------------------------------------------------------------------------
	static final List<String> HUBCPU_TYPES = Arrays.asList("bootloader", "kernel", "rootfs", "maintenance",
			"fpgaconfig1", "bootimg.bin", "mainimg.sbin", "dsp1img.sbin", "dsp2img.sbin", "dsp3img.sbin", "fpgaimg.bin");
	static final List<String> HANDSET_TYPES = Arrays.asList("rootfs", "kernel", "maintenance", "bootloader");

	String kind;
	String macaddr;
	String ipaddr;
	String softver;
	String[] progver = new String[12];
	boolean mainte = false;

	File root;	// uploads of the device's own account; "cd /root" in telnet
	File modem;	// uploads of the Comm Unit's modem account

	public static void main(String[] args) throws Exception {
		DeviceStandIn dev = new DeviceStandIn(args);
		dev.startFtp();
		dev.startTelnet();
		dev.serveUdp();
	}

	DeviceStandIn(String[] args) {
		kind = args[1];
		macaddr = args[2];
		ipaddr = args[3];
		softver = args[4];
		for(int i = 0; i < 12; i++)
			progver[i] = 5 + i < args.length ? args[5 + i] : "";
		root = new File(args[0], "root");
		modem = new File(args[0], "modem");
		root.mkdirs();
		modem.mkdirs();
		System.out.println(kind + " (" + macaddr + "," + ipaddr + ") " + softver + " " + Arrays.toString(progver));
	}

	//--------------------------------------------------------------------------------------------
	// UDP: REQ IDENTIFY and MSG NOTIFY
	//--------------------------------------------------------------------------------------------
	void serveUdp() throws IOException {
		DatagramSocket socket = new DatagramSocket(7777);
		while(true) {
			DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
			socket.receive(packet);
			String text = field(packet.getData(), 0, packet.getLength());
			if(text.startsWith("FELCOM250/500 REQ IDENTIFY")) {
				// The program opens its listening socket only after the request has gone.
				InetAddress to = packet.getAddress();
				new Thread(() -> {
					try {
						Thread.sleep(300);
						byte[] ack = ackIdentify();
						socket.send(new DatagramPacket(ack, ack.length, to, 7777));
					} catch(Exception e) {
						e.printStackTrace();
					}
				}).start();
			} else if(text.startsWith("FELCOM250/500 MSG NOTIFY") && packet.getLength() > 96) {
				notify(field(packet.getData(), 96, packet.getLength() - 96));
			}
		}
	}

	synchronized byte[] ackIdentify() {
		byte[] ack = new byte[512];
		put(ack, 0, "FELCOM250/500 ACK IDENTIFY");
		put(ack, 32, mainte ? "*" + kind : kind);
		put(ack, 64, macaddr);
		put(ack, 96, ipaddr);
		put(ack, 192, softver);
		for(int i = 0; i < 12; i++)
			put(ack, 224 + 20 * i, progver[i]);
		return ack;
	}

	synchronized void notify(String msg) {
		System.out.println("MSG NOTIFY " + msg);
		try {
			if(msg.equals("_SYS:MAINTE") && !kind.equals("INCOMING INDICATOR"))
				mainte = true;
			else if(msg.equals("_SYS:FLASHCP") && mainte)
				reboot(true);
			else if(msg.equals("_SYS:REBOOT"))
				reboot(false);
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	//--------------------------------------------------------------------------------------------
	// Writes the images flashcp.cfg lists (with flashcp) and the modem images, then comes back in
	// normal mode with the uploads gone.
	//--------------------------------------------------------------------------------------------
	void reboot(boolean flashcp) throws IOException {
		List<String> types = kind.equals("HUBCPU") ? HUBCPU_TYPES : HANDSET_TYPES;
		File cfg = new File(root, "flashcp.cfg");
		if(flashcp && cfg.isFile()) {
			for(String line : Files.readAllLines(cfg.toPath())) {
				String[] item = line.trim().split("\\s+");
				if(item.length >= 2 && !line.startsWith("#"))
					write(types, item[1], new File(root, new File(item[0]).getName()));
			}
		}
		for(File image : modem.listFiles())
			write(types, image.getName(), image);
		for(File file : root.listFiles())
			file.delete();
		for(File file : modem.listFiles())
			file.delete();
		mainte = false;
	}

	void write(List<String> types, String type, File image) throws IOException {
		int i = types.indexOf(type);
		if(i >= 0 && image.isFile()) {
			progver[i] = version(image);
			System.out.println("write " + type + " = " + progver[i]);
		}
	}

	static String version(File image) throws IOException {
		return new String(Files.readAllBytes(image.toPath()), StandardCharsets.US_ASCII).trim();
	}

	//--------------------------------------------------------------------------------------------
	// FTP, port 21
	//--------------------------------------------------------------------------------------------
	void startFtp() throws FtpException {
		FtpServerFactory server = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(21);
		server.addListener("default", listener.createListener());

		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		if(kind.equals("HUBCPU")) {
			users.save(user("root@hubcpu", "montavista", root));
			users.save(user("root@modemcpu", "", modem));
		} else if(kind.equals("HANDSET")) {
			users.save(user("root", "montavista", root));
		} else {
			users.save(user("root", "Netsilicon", root));
			// The Incoming Indicator takes image.bin by itself, with no message.
			server.getFtplets().put("image", new DefaultFtplet() {
				@Override
				public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws IOException {
					File image = new File(root, request.getArgument());
					if(image.getName().equals("image.bin")) {
						synchronized(DeviceStandIn.this) {
							softver = version(image);
							System.out.println("write image.bin = " + softver);
						}
						image.delete();
					}
					return FtpletResult.DEFAULT;
				}
			});
		}
		server.setUserManager(users);
		server.createServer().start();
	}

	static BaseUser user(String name, String password, File home) {
		BaseUser user = new BaseUser();
		user.setName(name);
		user.setPassword(password);
		user.setHomeDirectory(home.getAbsolutePath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		return user;
	}

	//--------------------------------------------------------------------------------------------
	// Telnet, port 23: cd, md5sum -c, echo $?
	//--------------------------------------------------------------------------------------------
	void startTelnet() throws IOException {
		ServerSocket server = new ServerSocket(23);
		new Thread(() -> {
			while(true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> shell(socket)).start();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	void shell(Socket socket) {
		try(socket) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			File dir = root;
			int status = 0;
			out.write(PROMPT.getBytes(StandardCharsets.US_ASCII));
			String line;
			while((line = readLine(in)) != null) {
				String reply = line + "\r\n";
				String[] word = line.trim().split("\\s+");
				if(word[0].equals("cd") && word.length == 2 && word[1].equals("/root")) {
					dir = root;
					status = 0;
				} else if(word[0].equals("md5sum") && word.length == 3 && word[1].equals("-c")) {
					File sums = new File(dir, word[2]);
					if(!sums.isFile()) {
						reply += "md5sum: " + word[2] + ": No such file or directory\r\n";
						status = 1;
					} else {
						status = 0;
						for(String sum : Files.readAllLines(sums.toPath())) {
							String[] item = sum.trim().split("\\s+\\*?", 2);
							if(item.length < 2)
								continue;
							File file = new File(dir, item[1]);
							boolean ok = file.isFile() && md5sum(file).equalsIgnoreCase(item[0]);
							reply += item[1] + (ok ? ": OK" : ": FAILED") + "\r\n";
							if(!ok)
								status = 1;
						}
					}
				} else if(line.trim().equals("echo $?")) {
					// Unlike a real shell, this branch leaves the status unchanged, so a second
					// "echo $?" repeats the earlier status here, where a shell would print 0
					// because the first echo succeeded.
					reply += status + "\r\n";
				} else if(!line.trim().isEmpty()) {
					// Any command not matched above lands here, so "cd" to any folder other than
					// /root, or "echo" with other words, answers "not found" with status 127; a
					// real shell runs both as builtins.
					reply += "sh: " + word[0] + ": not found\r\n";
					status = 127;
				}
				out.write((reply + PROMPT).getBytes(StandardCharsets.US_ASCII));
				System.out.print(reply);
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while((c = in.read()) != '\n') {
			if(c == -1)
				return null;
			if(c != '\r')
				line.append((char)c);
		}
		return line.toString();
	}

	static String md5sum(File file) throws IOException {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
			return String.format("%032x", new BigInteger(1, digest));
		} catch(java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	//--------------------------------------------------------------------------------------------
	// NUL-padded ASCII fields
	//--------------------------------------------------------------------------------------------
	static void put(byte[] buffer, int offset, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(bytes, 0, buffer, offset, bytes.length);
	}

	static String field(byte[] buffer, int offset, int length) {
		String text = new String(buffer, offset, length, StandardCharsets.US_ASCII);
		int end = text.indexOf('\0');
		return end == -1 ? text : text.substring(0, end);
	}
}
