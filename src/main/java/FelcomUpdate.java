/*
 * Finds devices on the local network by UDP broadcast and drives their firmware update in rounds,
 * reporting to a text area and to a log file that replaces standard output. Pressing Update calls
 * UpdateProc, which locks the controls and starts an UpdateSwingWorker. Its doInBackground
 * broadcasts identify requests, parses the replies in recvDevice into Device maps keyed by IP
 * address, sends the chosen devices into maintenance mode, waits for their Device objects and
 * polls until they answer in normal mode. done() then compares the version in each sent file name
 * with the reported version, prints OK/NG results, and retries, moves to the next device group or
 * prints the summary.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

/**
 * Main panel of the tool. It also receives the log dialog's own closing notice through
 * logDialogClosing, which resets the log button the same way a second press does.
 */
public class FelcomUpdate extends JPanel implements LogDialogClosingNotifire
{
	private static final long serialVersionUID = 5960400853941269432L;
	
	//--------------------------------------------------------------------------------------------
	// バージョン
	//--------------------------------------------------------------------------------------------
	private static final String version = "FelcomUpdate Ver.4.09";

	//--------------------------------------------------------------------------------------------
	// 開始時のメッセージ
	//--------------------------------------------------------------------------------------------
	private static final String START_MSG      = "Preparation (before Launch this FelcomUpdate)";
	private static final String START_DTL1_MSG = "# Connect FB terminal and this computer directry with LAN cable.";
	private static final String START_DTL2_MSG = "# Configure FB terminal to use DHCP server.";
	private static final String START_DTL3_MSG = "# Configure this computer to obtain an IP address automatically.";

	//--------------------------------------------------------------------------------------------
	// 終了時のメッセージ
	//--------------------------------------------------------------------------------------------
	private static final String END_MSG = "Please restore the setting back for normal operation (as before the update).\n(Ex. DHCP server, IP address and so on)";

	//--------------------------------------------------------------------------------------------
	// firmwareごとの期待時間[sec]
	//--------------------------------------------------------------------------------------------
	public static final long UPDATE_TIME_HUBCPU   = 720;	//  12min (=12*60)
	/**
	 * Expected durations in seconds that done() adds to both countdown timers: in Ready mode once
	 * per device group still not updated, and once more for each retry of the current group.
	 */
	public static final long UPDATE_TIME_HANDSET  = 300;	//   5min
	public static final long UPDATE_TIME_INCOM    = 120;	//   2min

	/**
	 * When true, the worker stops after listing the target devices and returns "Device Search
	 * Done."; done() sets it back to false once the whole sequence has ended.
	 */
	boolean SearchOnlyFlag = false;
	/**
	 * Set by the Update button. While true, the worker only searches and lists devices in the
	 * update dialog, unforced appendLine text goes to the log but not to the text area, and the
	 * log button is disabled during the run.
	 */
	boolean ReadyFlag      = false;
	
	//--------------------------------------------------------------------------------------------
	// ログ出力先
	//--------------------------------------------------------------------------------------------
	static OutputStream outo;
	/**
	 * Log file streams opened in the constructor; System.out and System.err are redirected to
	 * outp, so every println in this class ends up in the log file.
	 */
	static PrintStream outp;
	
	//--------------------------------------------------------------------------------------------
	// メインウインドウ部品
	//--------------------------------------------------------------------------------------------
	final  JPanel panel1 = new JPanel(new BorderLayout());
	final  JPanel panel2 = new JPanel(new BorderLayout());
	final  JPanel statusPanel = new JPanel(new GridLayout(0,1));
	/**
	 * Declared before updateButton because field initialisers run in order and the button takes
	 * its label and handler from this action.
	 */
	final  UpdateAction updateAction = new UpdateAction(this);
	final  JCheckBox chkCfg  = new JCheckBox("cfg");
	final  JCheckBox chkDown = new JCheckBox("downgrade");
	final  JButton updateButton = new JButton(updateAction);
	private final JTextArea textArea = new JTextArea();
	private final JCheckBox chkCommUnit = new JCheckBox("Comm Unit", true);
	private final JCheckBox chkHandset = new JCheckBox("Handset", true);
	private final JCheckBox chkIncom = new JCheckBox("Incoming Indicator", true);
	private final JButton settingButton = new JButton(new SettingAction(this));
	private final JButton logButton = new JButton(new LogAction(this));
	private final AnimatedLabel animatedLabel = new AnimatedLabel();
	private final JProgressBar bar = new JProgressBar(0, 100);
	private final TimerLabel timerLabel = new TimerLabel();
	/**
	 * The panel has no window yet while its fields are initialised, so getTopLevelAncestor()
	 * yields null and both dialogs are created without an owner frame.
	 */
	private final SettingDialog settingDlg = new SettingDialog((JFrame)getTopLevelAncestor(), this);
	private final UpdateDialog updateDlg = new UpdateDialog((JFrame)getTopLevelAncestor(), this);
	/**
	 * Replaced with a new UpdateSwingWorker on every UpdateProc call, because a SwingWorker can be
	 * executed only once.
	 */
	private SwingWorker<String, String> worker;
	/**
	 * Non-null while the log dialog is open; LogAction and logDialogClosing change it together
	 * with the log button text.
	 */
	private LogDialog logDlg = null;

	/**
	 * Path of this session's log file, fixed once in the constructor.
	 */
	static String logFileName;
	/**
	 * Folder of the jar with a trailing separator, from GetAplFolder; sums.md5sum, the files it
	 * lists and the cfg files are all looked up relative to it.
	 */
	String AplFolder;

	//--------------------------------------------------------------------------------------------
	// Update処理の状態
	//--------------------------------------------------------------------------------------------
	public static final int EXE_STS_NORMAL = 0;	// デフォルト: 未更新(normal)
	public static final int EXE_STS_DONE   = 1;	// 更新完了
	public static final int EXE_STS_LATEST = 2;	// 未更新(最新バージョン)
	public static final int EXE_STS_DOWN   = 3;	// 未更新(バージョンダウン)
	public static final int EXE_STS_NC     = 4;	// 取得失敗
	/**
	 * Reset to EXE_STS_NORMAL by every UpdateProc call; the worker sets EXE_STS_DONE after a
	 * complete cycle or a successful search, and the empty-result handling and the retry decision
	 * in done() read it.
	 */
	int exe_sts = EXE_STS_NORMAL;

	//--------------------------------------------------------------------------------------------
	// 機器接続情報（アップデート対象のすべてのデバイス情報を格納する）
	//--------------------------------------------------------------------------------------------
	private final LinkedHashMap<String,Device> map_device_all = new LinkedHashMap<String,Device>();

	//--------------------------------------------------------------------------------------------
	// 機器接続情報（メンテモード時）
	//--------------------------------------------------------------------------------------------
	private final LinkedHashMap<String,Device> map_mainte = new LinkedHashMap<String,Device>();

	//--------------------------------------------------------------------------------------------
	// 機器接続情報（アップデート後、メンテモード解除時）
	//--------------------------------------------------------------------------------------------
	private final LinkedHashMap<String,Device> map_normal = new LinkedHashMap<String,Device>();

	//--------------------------------------------------------------------------------------------
	// 機器接続情報（メンテモード時）
	//--------------------------------------------------------------------------------------------
	private LinkedHashMap<String,Device> map_mainte_1st = null;

	//--------------------------------------------------------------------------------------------
	// 機器接続情報（アップデート対象のすべてのデバイス情報を格納する）
	//--------------------------------------------------------------------------------------------
	private LinkedHashMap<String,Device> map_device_all_1st = new LinkedHashMap<String,Device>();

	/**
	 * Run number for the current device group, starting at 1; done() raises it for each retry, up
	 * to 3, and resets it to 1 when the group is finished.
	 */
	public int proc_cnt = 1;
	/**
	 * OK/NG summary lines collected over all device groups of one Update sequence; the Update
	 * button clears it, and it is printed after the last group.
	 */
	public String result_all = "";
	/**
	 * Set when any device report contains an [OK] line; it decides whether END_MSG follows the
	 * final summary.
	 */
	public boolean end_msg_flg = false;
	/**
	 * Device group handled by the current run in sequential mode (neither Ready nor search-only);
	 * it is empty before the first group and after the last one.
	 */
	public String update_device_pos = "";

	//--------------------------------------------------------------------------------------------
	// コンストラクタ
	//--------------------------------------------------------------------------------------------
	public FelcomUpdate()
	{
		super(new BorderLayout());

		//--------------------------------------------------------------------------------------------
		// IPv4 only
		//--------------------------------------------------------------------------------------------
		System.setProperty("java.net.preferIPv4Stack", "true");

		//--------------------------------------------------------------------------------------------
		// メインウインドウ操作無効化
		//--------------------------------------------------------------------------------------------
		updateButton.setEnabled(false);
		// Every control except the log button stays disabled until check_md5sum passes below, so
		// an update cannot start with damaged files.
		chkCommUnit.setEnabled(false);
		chkHandset.setEnabled(false);
		chkIncom.setEnabled(false);
		settingButton.setEnabled(false);
		chkDown.setEnabled(false);
		chkCfg.setEnabled(false);

		//--------------------------------------------------------------------------------------------
		// textArea部品のタイプ
		//--------------------------------------------------------------------------------------------
		textArea.setEditable(false);

		//--------------------------------------------------------------------------------------------
		// メインウインドウのレイアウト定義
		//--------------------------------------------------------------------------------------------
		Box box = Box.createHorizontalBox();
		box.add(animatedLabel);
		box.add(timerLabel);
		box.add(Box.createHorizontalGlue());
		box.add(chkCommUnit);
		box.add(chkHandset);
		box.add(chkIncom);
		box.add(updateButton);
		box.add(settingButton);
		box.add(logButton);

		// panel1 holds the text area in the centre, the button row above it and the progress area
		// below it; panel2 holds the downgrade and cfg boxes at the bottom right.
		panel1.add(new JScrollPane(textArea));
		panel1.add(box, BorderLayout.NORTH);
		panel1.add(statusPanel, BorderLayout.SOUTH);
		panel1.setPreferredSize( new Dimension(660, 600) );

		Box box2 = Box.createHorizontalBox();
		box2.add(chkDown);
		box2.add(chkCfg);
		
		panel2.add(box2, BorderLayout.EAST);

		add(panel1, BorderLayout.NORTH);
		add(panel2, BorderLayout.SOUTH);

		//--------------------------------------------------------------------------------------------
		// アプリケーションフォルダ
		//--------------------------------------------------------------------------------------------
		AplFolder = GetAplFolder();
		// The temp folder under the application folder receives the log files and is where stale
		// .cfg files are deleted further down.
		String path = AplFolder + "temp";
		File dir = new File(path);

		//--------------------------------------------------------------------------------------------
		// tempフォルダ作成とログファイルへの出力切り替え
		//--------------------------------------------------------------------------------------------
		try
		{
			Date date = new Date();
			DateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");

			if( !dir.exists() )
			{
				// mkdir creates only the last folder level, so AplFolder itself must already exist
				// for the log file to open.
				dir.mkdir();
			}

			// The millisecond timestamp keeps each launch's log distinct, in the form
			// FelcomUpdate_yyyyMMdd-HHmmss-SSS.log.
			logFileName = path + "/FelcomUpdate_" + df.format(date) + ".log";
			outo = new FileOutputStream(logFileName);
			outp = new PrintStream(outo);

			// From here on every System.out and System.err line, including stack traces and the
			// copies made by appendLine, goes to the log file.
			System.setOut(outp);
			System.setErr(outp);
		}
		catch( Exception e )
		{
			// If the log file cannot be opened, the streams are not redirected and output keeps
			// going to the original standard streams.
			e.printStackTrace();
		}

		//--------------------------------------------------------------------------------------------
		// 開始時メッセージ表示
		//--------------------------------------------------------------------------------------------
		appendLine(version);
		// Written through appendLine while ReadyFlag is still false, so these lines reach both the
		// text area and the log.
		appendLine("");
		appendLine(START_MSG);
		appendLine(START_DTL1_MSG);
		appendLine(START_DTL2_MSG);
		appendLine(START_DTL3_MSG);
		appendLine("");
		
		System.out.println("ApplicationPath = [" + AplFolder + "]");

		//--------------------------------------------------------------------------------------------
		// 格納ファイルチェック
		//--------------------------------------------------------------------------------------------
		if( check_md5sum() == true )
		{
			System.out.println("Check md5sum success.");

			//--------------------------------------------------------------------------------------------
			// メインウインドウ操作有効化
			//--------------------------------------------------------------------------------------------
	        updateButton.setEnabled(true);
	        chkCommUnit.setEnabled(true);
	        chkHandset.setEnabled(true);
	        chkIncom.setEnabled(true);
	        settingButton.setEnabled(true);
	        chkDown.setEnabled(true);
	        chkCfg.setEnabled(true);
		}

		//--------------------------------------------------------------------------------------------
		// 古いcfgファイルを削除
		//--------------------------------------------------------------------------------------------
		File[] files = dir.listFiles();
		// listFiles returns null when temp is missing or unreadable, and the loop is then skipped;
		// only files directly inside temp whose names end in .cfg are deleted.
		if( files != null )
		{
			for( int i = 0; i < files.length; i++ )
			{
				File file = files[i];
				String filename = file.getName();
				
				if( filename.endsWith( ".cfg" ) == true )
				{
					file.delete();
					System.out.println("cfg file delete : " + filename);
				}
			}
		}
		
		//--------------------------------------------------------------------------------------------
		// フォント対応
		//--------------------------------------------------------------------------------------------
		Font font = textArea.getFont();
		updateDlg.textPane.setFont(font);
	}

	//--------------------------------------------------------------------------------------------
	// md5sumのチェック
	//--------------------------------------------------------------------------------------------
	private boolean check_md5sum()
	{
		// Starts as true and turns false on any mismatch or read error, but the remaining lines
		// are still checked so that every bad file is reported.
		boolean ret = true;

		//--------------------------------------------------------------------------------------------
		// md5sumファイル
		//--------------------------------------------------------------------------------------------
		String file = AplFolder + "sums.md5sum";

		try
		{
			//--------------------------------------------------------------------------------------------
			// ファイルオープン(Read)
			//--------------------------------------------------------------------------------------------
			FileReader fileReader = new FileReader(file);
			BufferedReader bufReader = new BufferedReader(fileReader);

			while( true )
			{
				//--------------------------------------------------------------------------------------------
				// 1行づつ読込み
				//--------------------------------------------------------------------------------------------
				String s = bufReader.readLine();

				if( s != null )
				{
					System.out.println(s);

					String[] strAry = s.split("\\s+");
					for( int i = 0; i < strAry.length; i++ )
					{
						System.out.println("(" + i + ") " + strAry[i]);
					}

					try
					{
						File check_file = new File(AplFolder + strAry[1]);

						String java_md5sum = md5sum(toBytes(check_file));
						System.out.println("java md5sum : " + java_md5sum);
						System.out.println("compare : " + java_md5sum.equals(strAry[0]));

						// The comparison is case-sensitive and md5sum produces lowercase hex, so
						// the expected digests must be lowercase too.
						if( java_md5sum.equals(strAry[0]) == false )
						{
							appendLine("md5sum error: file = [" + strAry[1] + "]");
							ret = false;
						}
					}
					catch(Exception e)
					{
						// A listed file that is missing or unreadable counts as a mismatch.
						e.printStackTrace();
						appendLine("md5sum error: file = [" + strAry[1] + "]");
						ret = false;
					}
				}
				else
				{
					break;
				}
			}

			//--------------------------------------------------------------------------------------------
			// ファイルクローズ
			//--------------------------------------------------------------------------------------------
			bufReader.close();
		}
		catch(Exception e)
		{
			// Reached when sums.md5sum itself cannot be opened or read; this fails the whole
			// check.
			e.printStackTrace();
			appendLine("File read error. file = [" + file + "]");
			ret = false;
		}

		return ret;
	}

	//--------------------------------------------------------------------------------------------
	// md5sum計算: ファイル
	//--------------------------------------------------------------------------------------------
	private static byte[] toBytes(File input) throws IOException
	{
		// Reads the whole file into one array sized from the channel, so the caller hashes the
		// complete contents in memory.
		FileInputStream fis = new FileInputStream(input);
		FileChannel fc = fis.getChannel();
		ByteBuffer bb = ByteBuffer.allocate((int) fc.size());
		fc.read(bb);
		fis.close();
		return bb.array();
	}

	//--------------------------------------------------------------------------------------------
	// md5sum計算: バイナリから
	//--------------------------------------------------------------------------------------------
	private static String md5sum(byte[] input) throws NoSuchAlgorithmException
	{
		// Get an MD5 MessageDigest
		MessageDigest md5 = MessageDigest.getInstance("MD5");

		// Compute the digest
		byte[] output = md5.digest(input);

		// Turn the byte[] digest into a hex String
		StringBuffer outputString = new StringBuffer();
		// Each digest byte becomes two lowercase hex digits. toHexString sign-extends negative
		// bytes, so only the last two characters are kept, and one-digit values get a leading
		// zero: 0x0a gives "a" then "0a", and (byte)0xff gives "ffffffff" then "ff". Sixteen bytes
		// give 32 characters.
		for( int i=0; i<output.length; i++ )
		{
			String hex = Integer.toHexString(output[i]);
			if( hex.length() == 1 )
			{
				outputString.append( '0' );
				outputString.append( hex.charAt(hex.length()-1) );
			}
			else
			{
				outputString.append( hex.substring(hex.length()-2) );
			}
		}

		return outputString.toString();
	}

	//--------------------------------------------------------------------------------------------
	// ブロードキャストアドレス取得
	//--------------------------------------------------------------------------------------------
	private void getBroadcastAddress(List<InetAddress> bcaddress) throws SocketException
	{
		// Appends one broadcast address for each IPv4 interface address that has one. The list is
		// not cleared here, so the polling loops clear it before each call.
		Enumeration<NetworkInterface> enuNics;

		//--------------------------------------------------------------------------------------------
		//	このコンピュータにおけるNIC情報を列挙する
		//	（Niのインタフェース種類は考慮しない）
		//--------------------------------------------------------------------------------------------
		enuNics = NetworkInterface.getNetworkInterfaces();

		for( NetworkInterface nic : Collections.list(enuNics) )
		{
			List<InterfaceAddress>	lstAddrs;

			//	Niのインタフェースアドレスリストを取得
			lstAddrs = nic.getInterfaceAddresses();
			for (InterfaceAddress addr : lstAddrs)
			{
				// IPv6 addresses have no broadcast address, so only broadcast-capable IPv4
				// networks are collected.
				if( (addr.getBroadcast() != null)
				&&  (addr.getAddress() instanceof Inet4Address) )
				{
					// InetAddress.toString() of an address without a host name is "/" followed by
					// the dotted form, so this drops an all-zero broadcast address.
					if( addr.getBroadcast().toString().equals("/0.0.0.0") == false )
					{
						bcaddress.add( addr.getBroadcast() );
					}
				}
			}
		}
	}

	//--------------------------------------------------------------------------------------------
	// REQ IDENTIFY送信
	//--------------------------------------------------------------------------------------------
	private void sendReqIdentify(List<InetAddress> bcaddress) throws SocketException, IOException
	{
		//--------------------------------------------------------------------------------------------
		// ブロードキャストアドレスごとに送信
		//--------------------------------------------------------------------------------------------
		for( int i = 0; i < bcaddress.size(); i++ )
		{
			//--------------------------------------------------------------------------------------------
			// サーバ情報作成
			//--------------------------------------------------------------------------------------------
			InetSocketAddress isAddress = new InetSocketAddress(bcaddress.get(i).getHostAddress(), 7777);

			//--------------------------------------------------------------------------------------------
			//  パケットの作成
			//--------------------------------------------------------------------------------------------
			byte[] buffer = "FELCOM250/500 REQ IDENTIFY 1.0".getBytes();

			// The same fixed identify text goes to port 7777 of every broadcast address;
			// recvDevice listens on that port number for the replies.
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length, isAddress);

			//--------------------------------------------------------------------------------------------
			//  データグラムソケットで送信
			//--------------------------------------------------------------------------------------------
			try( DatagramSocket dgSocket = new DatagramSocket() )
			{
				// A new socket for each packet, closed by try-with-resources after sending; an
				// exception on any address stops the loop and reaches the caller.
				dgSocket.send(packet);
			}
		}
	}

	//--------------------------------------------------------------------------------------------
	// システムメッセージ送信
	//--------------------------------------------------------------------------------------------
	private void sendSysMsg(List<InetAddress> list_addr, String msg) throws SocketException, IOException
	{
		//--------------------------------------------------------------------------------------------
		// 宛先アドレスごとに送信
		//--------------------------------------------------------------------------------------------
		for( int i = 0; i < list_addr.size(); i++ )
		{
			System.out.println(list_addr.get(i).getHostAddress());

			//--------------------------------------------------------------------------------------------
			// サーバ情報作成
			//--------------------------------------------------------------------------------------------
			InetSocketAddress isAddress = new InetSocketAddress(list_addr.get(i).getHostAddress(), 7777);

			//--------------------------------------------------------------------------------------------
			//  パケットの作成
			//--------------------------------------------------------------------------------------------
			byte[] buffer = new byte[512];

			// Fixed 512-byte layout: header text from offset 0, the command from offset 96, all
			// other bytes zero. The command must fit in the 416 bytes from 96 to 511, or arraycopy
			// throws IndexOutOfBoundsException.
			byte[] header = "FELCOM250/500 MSG NOTIFY".getBytes("UTF-8");
			byte[] message = msg.getBytes("UTF-8");

			System.arraycopy(header, 0, buffer, 0, header.length);
			System.arraycopy(message, 0, buffer, 96, message.length);

			// Sent unicast to port 7777 of each device address, with one new socket per address.
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length, isAddress);

			//--------------------------------------------------------------------------------------------
			//  データグラムソケットで送信
			//--------------------------------------------------------------------------------------------
			try( DatagramSocket dgSocket = new DatagramSocket() )
			{
				dgSocket.send(packet);
			}
		}
	}

	//--------------------------------------------------------------------------------------------
	// ACK IDENTIFY受信
	//--------------------------------------------------------------------------------------------
	private void recvDevice(LinkedHashMap<String, Device> map, LinkedHashMap<String, Device> map_all, String devicename_list, RecvType type, LinkedHashMap<String,Device> map_device, boolean cfg_init)
	{
		// Listens for identify replies and registers each matching device once per IP address in
		// map. map_all, when given, collects every device seen; map_device, when given, supplies
		// the earlier record with the same MAC and makes the new Device start. cfg_init asks each
		// new device to prepare its cfg files before it is stored. The listen always uses 500
		// receive attempts.
		DatagramSocket dgSocket;
		DatagramPacket packet;
		boolean bOldIncomVer = false;

		try
		{
			// If binding port 7777 fails, the method returns without adding anything, and the
			// caller sees unchanged maps.
			dgSocket = new DatagramSocket(7777);
			// With a 10 ms timeout and 500 attempts, a quiet network ends the listen after roughly
			// 5 seconds; each packet that arrives also uses up one attempt.
			dgSocket.setSoTimeout(10);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return;
		}

		for( int i = 0; i < 500; i++ )
		{
			try
			{
				//--------------------------------------------------------------------------------------------
				//  受信用バッファと受信パケットの作成
				//--------------------------------------------------------------------------------------------
				byte[] buffer = new byte[1024];
				// A fresh zeroed buffer for each attempt, so a short reply never carries bytes
				// left over from an earlier, longer one.
				packet = new DatagramPacket(buffer, buffer.length);

				//--------------------------------------------------------------------------------------------
				//  データグラムソケットにパケットを受信する
				//--------------------------------------------------------------------------------------------
				dgSocket.receive(packet);

				byte[] data = packet.getData();

				//--------------------------------------------------------------------------------------------
				//  データパケット分割
				//--------------------------------------------------------------------------------------------
				String[] dataArray = new String[18];

				// Fixed-width reply fields: header, device name, MAC, IP, contents and software
				// version in 32- or 64-byte slots from offset 0 to 223, then twelve 20-byte
				// program versions from 224 to 463.
				dataArray[0]  = new String(data,   0,  32, "UTF-8");
				dataArray[1]  = new String(data,  32,  32, "UTF-8");
				dataArray[2]  = new String(data,  64,  32, "UTF-8");
				dataArray[3]  = new String(data,  96,  32, "UTF-8");
				dataArray[4]  = new String(data, 128,  64, "UTF-8");
				dataArray[5]  = new String(data, 192,  32, "UTF-8");
				dataArray[6]  = new String(data, 224,  20, "UTF-8");
				dataArray[7]  = new String(data, 244,  20, "UTF-8");
				dataArray[8]  = new String(data, 264,  20, "UTF-8");
				dataArray[9]  = new String(data, 284,  20, "UTF-8");
				dataArray[10] = new String(data, 304,  20, "UTF-8");
				dataArray[11] = new String(data, 324,  20, "UTF-8");
				dataArray[12] = new String(data, 344,  20, "UTF-8");
				dataArray[13] = new String(data, 364,  20, "UTF-8");
				dataArray[14] = new String(data, 384,  20, "UTF-8");
				dataArray[15] = new String(data, 404,  20, "UTF-8");
				dataArray[16] = new String(data, 424,  20, "UTF-8");
				dataArray[17] = new String(data, 444,  20, "UTF-8");

				//--------------------------------------------------------------------------------------------
				// NULLがあった場合
				//--------------------------------------------------------------------------------------------
				for( int p = 0; p < 18; p++ )
				{
					// Each field is cut at its first NUL byte; for example, a 32-byte name slot
					// holding "HANDSET" followed by 25 zero bytes becomes "HANDSET". A field that
					// fills its whole slot keeps all its bytes.
					int idx = dataArray[p].indexOf("\0");
					if( idx != -1 )
					{
						dataArray[p] = new String(dataArray[p].getBytes(), 0, idx, "UTF-8");
					}
				}

				// A Device linked to this panel is built for every packet, but only those that
				// pass the checks below are kept.
				Device device = new Device(this);
				device.header = dataArray[0];
				device.devicename = dataArray[1];
				device.macaddr = dataArray[2];
				device.ipaddr = dataArray[3];
				device.contents = dataArray[4];
				device.softver = dataArray[5];
				device.progver[0] = dataArray[6];
				device.progver[1] = dataArray[7];
				device.progver[2] = dataArray[8];
				device.progver[3] = dataArray[9];
				device.progver[4] = dataArray[10];
				device.progver[5] = dataArray[11];
				device.progver[6] = dataArray[12];
				device.progver[7] = dataArray[13];
				device.progver[8] = dataArray[14];
				device.progver[9] = dataArray[15];
				device.progver[10] = dataArray[16];
				device.progver[11] = dataArray[17];

				//--------------------------------------------------------------------------------------------
				// データ表示
				//--------------------------------------------------------------------------------------------
				if( device.header.indexOf("FELCOM250/500 ACK IDENTIFY") == 0 )
				{
					// Only packets whose header starts with the ACK identify text are used; any
					// other packet on the port is dropped here.
					System.out.println("------------------------------");
					for( int p = 0; p < 18; p++ )
					{
						if( dataArray[p].length() > 0 )
						{
							System.out.println(p + ": " + dataArray[p]);
						}
					}
					System.out.println("------------------------------");

					//--------------------------------------------------------------------------------------------
					// 更新対象のデバイス名か判定
					//--------------------------------------------------------------------------------------------
					boolean devicename_flg = false;
					// devicename_list is the comma-joined target list, matched by substring
					// search. Normal accepts plain names, Mainte accepts names with a leading '*'
					// compared without it, and All accepts both. With "HUBCPU,HANDSET", "*HANDSET"
					// matches Mainte and All but not Normal.
					if( type == RecvType.Normal )
					{
						if( devicename_list.indexOf(device.devicename) != -1 )
						{
							devicename_flg = true;
						}
					}
					else if( type == RecvType.Mainte )
					{
						if( device.devicename.charAt(0) == '*' && devicename_list.indexOf(device.devicename.substring(1)) != -1 )
						{
							devicename_flg = true;
						}
					}
					else if( type == RecvType.All )
					{
						if( devicename_list.indexOf(device.devicename) != -1 )
						{
							devicename_flg = true;
						}

						if( device.devicename.charAt(0) == '*' && devicename_list.indexOf(device.devicename.substring(1)) != -1 )
						{
							devicename_flg = true;
						}
					}

					// A device needs a MAC, an IP and no entry under that IP in map yet, so
					// repeated replies from the same device within one listen are ignored.
					if( devicename_flg == true && device.macaddr.isEmpty() == false && device.ipaddr.isEmpty() == false && map.get(device.ipaddr) == null )
					{
						appendLine("device: " + device.devicename + " (" + device.macaddr + "," + device.ipaddr + ")");

						//--------------------------------------------------------------------------------------------
						// cfg初期化
						//--------------------------------------------------------------------------------------------
						boolean cfg_ret = true;
						if( cfg_init == true )
						{
							// When CfgFileInit returns false, the device is still recorded in
							// map_all but not in map, so it is listed but not updated.
							cfg_ret = device.CfgFileInit();
						}

						//--------------------------------------------------------------------------------------------
						// 機器情報をmapに登録(未登録の場合のみ)
						//--------------------------------------------------------------------------------------------
						if( map_all != null && map_all.get(device.ipaddr) == null )
						{
							// map_all keeps the first Device seen for each IP, even when its cfg
							// preparation failed.
							map_all.put(device.ipaddr, device);

							// In Ready mode each newly found device is listed in the update dialog
							// and forced into the text area; one indicator software version also
							// sets the warning printed after the loop.
							if( true == ReadyFlag )
							{
								if( device.devicename.equals("INCOMING INDICATOR") == true
								&&  device.softver.equals("1650220-01.04") == true )
								{
									bOldIncomVer = true;
								}

								updateDlg.append(device.GetDeviceName() + " (" + device.macaddr + ")\n");
								appendLine(device.GetDeviceName() + " (" + device.macaddr + ")", true);
							}
						}

						//--------------------------------------------------------------------------------------------
						// 機器情報をmapに登録
						//--------------------------------------------------------------------------------------------
						if( cfg_ret == true )
						{
							// Stored only when cfg preparation succeeded; the *HUBCPU branch below
							// may remove it again.
							map.put(device.ipaddr, device);
						}

						//--------------------------------------------------------------------------------------------
						// map_deviceのデータをコピー
						//--------------------------------------------------------------------------------------------
						if( map_device != null )
						{
							// map_device holds records from before maintenance mode; the new
							// Device takes over data from the entry whose MAC matches, ignoring
							// case.
							Collection<Device> collection = map_device.values();
							Iterator<Device> iter = collection.iterator();
							while( iter.hasNext() )
							{
								Device device_tmp = iter.next();

								if( device_tmp.macaddr.equalsIgnoreCase(device.macaddr) )
								{
									//--------------------------------------------------------------------------------------------
									// 更新前のバージョンを格納
									//--------------------------------------------------------------------------------------------
									if( device_tmp.devicename.charAt(0) != '*' )
									{
										// Copies the twelve pre-update program versions into
										// normal_progver, but only from a record that was in
										// normal mode (no leading '*').
										for( int p = 0; p < 12; p++ )
										{
											device.normal_progver[p] = device_tmp.progver[p];
											System.out.println("device.normal_progver[" + p + "] = " + device.normal_progver[p]);
										}
									}

									//--------------------------------------------------------------------------------------------
									// メンテモード時のcfgファイルを格納
									//--------------------------------------------------------------------------------------------
									if( device.devicename.equals("*HUBCPU") && device_tmp.cfg_file.isEmpty() && device_tmp.cfg_file_modem.isEmpty() )
									{
										// A maintenance-mode HUBCPU whose earlier record has
										// neither cfg file gets its cfg prepared now; every other
										// device reuses the earlier cfg paths.
										cfg_ret = device.CfgFileInit();

										//--------------------------------------------------------------------------------------------
										// hubcpu.cfgとmodem.cfgの両方のダウンロードが失敗している場合は、登録しない
										//--------------------------------------------------------------------------------------------
										if( cfg_ret == false )
										{
											map.remove(device.ipaddr);
											System.out.println("map.remove ipaddr = " + device.ipaddr);
											// continue goes on with the map_device scan; cfg_ret
											// stays false, so this device is not started.
											continue;
										}
									}
									else
									{
										//--------------------------------------------------------------------------------------------
										// メンテモード時のcfgファイルを格納
										//--------------------------------------------------------------------------------------------
										device.cfg_file = device_tmp.cfg_file;
										device.cfg_file_modem = device_tmp.cfg_file_modem;
									}
									System.out.println("device.cfg_file = " + device.cfg_file);
									System.out.println("device.cfg_file_modem = " + device.cfg_file_modem);
								}
							}

							//--------------------------------------------------------------------------------------------
							// スレッド開始(off-load)
							//--------------------------------------------------------------------------------------------
							if( cfg_ret == true )
							{
								// Starts the Device only when map_device was given and cfg
								// preparation did not fail; the worker later waits for these
								// devices through map_mainte.
								device.start();
							}
						}
					}
				}
			}
			catch( SocketTimeoutException e )
			{
			}
			catch( Exception e )
			{
				// Timeouts are the normal way an attempt ends and are ignored silently; any other
				// exception is logged and the loop goes on.
				e.printStackTrace();
			}
		}

		//--------------------------------------------------------------------------------------------
		// UDP socket close
		//--------------------------------------------------------------------------------------------
		dgSocket.close();

		//--------------------------------------------------------------------------------------------
		// 旧型式のINCOMが含まれている場合、確認を促すログ出力する
		//--------------------------------------------------------------------------------------------
		if( bOldIncomVer == true )
		{
			// Printed once after the listen: in red in the update dialog, and forced into the text
			// area.
			updateDlg.append("\nThe list of the update includes Incoming indicator(s) [Ver01.04].\nPlease refer to T5-2010-018(FQ5-2010-031) before updating.\n", Color.red);
			appendLine("The list of the update includes Incoming indicator(s) [Ver01.04].\nPlease refer to T5-2010-018(FQ5-2010-031) before updating.", true);
		}
	}

	//--------------------------------------------------------------------------------------------
	// アップデート処理
	//--------------------------------------------------------------------------------------------
	void UpdateProc(boolean first)
	{
		// Starts one worker run with the current settings. first is true only when the Update
		// button starts a sequence, which starts the elapsed-time label; done() calls this again
		// with false for retries and for the next device group. It changes Swing components, and
		// both callers run on the event thread.
		Date date = new Date();
		DateFormat df = new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss.SSS]");

		//--------------------------------------------------------------------------------------------
		// 初回のみ
		//--------------------------------------------------------------------------------------------
		if( first == true )
		{
			timerLabel.Start();
		}

		if( ReadyFlag == true )
		{
			// Ready mode sets the expected time of both timer labels to -1; done() adds the
			// per-group estimates after the search.
			timerLabel.SetExpectedTime(-1);
			updateDlg.timerLabel.SetExpectedTime(-1);

			timerLabel.setTimer();
			updateDlg.timerLabel.setTimer();
		}

		System.out.println("==================================================");
		System.out.println("UpdateProc Start: " + df.format(date));

		appendLine("");
		appendLine("Start... (" + proc_cnt + ")");
		appendLine("");

		if( chkCommUnit.isSelected() )
		{
			System.out.println("Comm Unit check box = [ON]");
		}
		else
		{
			System.out.println("Comm Unit check box = [OFF]");
		}

		if( chkHandset.isSelected() )
		{
			System.out.println("Handset check box = [ON]");
		}
		else
		{
			System.out.println("Handset check box = [OFF]");
		}

		if( chkIncom.isSelected() )
		{
			System.out.println("Incoming Indicator check box = [ON]");
		}
		else
		{
			System.out.println("Incoming Indicator check box = [OFF]");
		}

		if( chkCfg.isSelected() )
		{
			System.out.println("cfg check box = [ON]");
		}
		else
		{
			System.out.println("cfg check box = [OFF]");
		}

		if( chkDown.isSelected() )
		{
			System.out.println("downgrade check box = [ON]");
		}
		else
		{
			System.out.println("downgrade check box = [OFF]");
		}

		// Reset before each run so that the worker's empty-result handling and done() can tell
		// whether this run set a status.
		exe_sts = EXE_STS_NORMAL;

		//--------------------------------------------------------------------------------------------
		// メインウインドウ操作無効化
		//--------------------------------------------------------------------------------------------
		updateButton.setEnabled(false);
		chkCommUnit.setEnabled(false);
		chkHandset.setEnabled(false);
		chkIncom.setEnabled(false);
		settingButton.setEnabled(false);
		chkDown.setEnabled(false);
		chkCfg.setEnabled(false);

		//--------------------------------------------------------------------------------------------
		// Ready実行時・検索のみ実行時はログボタン無効化
		//--------------------------------------------------------------------------------------------
		if( ReadyFlag == true || SearchOnlyFlag == true )
		{
			// The log dialog cannot be opened during Ready or search runs; done() enables the
			// button again.
			logButton.setEnabled(false);
		}

		//--------------------------------------------------------------------------------------------
		// メインウインドウの実行中状態表示
		//--------------------------------------------------------------------------------------------
		animatedLabel.startAnimation();

		//--------------------------------------------------------------------------------------------
		// メインウインドウプログレスバーを定型から不定型へ切り替え
		//--------------------------------------------------------------------------------------------
		statusPanel.removeAll();
		// The progress bar replaces whatever statusPanel held and stays indeterminate until done()
		// switches it back.
		statusPanel.add(bar);
		statusPanel.revalidate();
		bar.setIndeterminate(true);

		//--------------------------------------------------------------------------------------------
		// ワーカースレッド生成＆開始
		//--------------------------------------------------------------------------------------------
		worker = new UpdateSwingWorker();
		// ProgressListener lets bar follow the worker's progress property.
		worker.addPropertyChangeListener(new ProgressListener(bar));
		worker.execute();

		//--------------------------------------------------------------------------------------------
		// Ready実行時は、ここで更新ダイアログ表示する
		//--------------------------------------------------------------------------------------------
		if( ReadyFlag == true )
		{
			// The dialog is shown after execute(), so the worker may already be adding found
			// devices to it.
			updateDlg.setVisible(true);
			updateDlg.setAlwaysOnTop(true);
		}
	}

	//--------------------------------------------------------------------------------------------
	// 次に更新するデバイスを取得
	//--------------------------------------------------------------------------------------------
	String GetNextUpdateDevice(String update_device_pos)
	{
		// Fixed order HANDSET, INCOMING INDICATOR, HUBCPU, skipping unchecked groups; returns ""
		// when no group follows. With Handset and Comm Unit checked: "" gives "HANDSET", then
		// "HUBCPU", then "". A position of "HUBCPU" or any other name gives "".
		if( update_device_pos.isEmpty() == true )
		{
			if( chkHandset.isSelected() )
			{
				return "HANDSET";
			}
			else if( chkIncom.isSelected() )
			{
				return "INCOMING INDICATOR";
			}
			else if( chkCommUnit.isSelected() )
			{
				return "HUBCPU";
			}
		}
		else if( update_device_pos.equals("HANDSET") == true )
		{
			if( chkIncom.isSelected() )
			{
				return "INCOMING INDICATOR";
			}
			else if( chkCommUnit.isSelected() )
			{
				return "HUBCPU";
			}
		}
		else if( update_device_pos.equals("INCOMING INDICATOR") == true )
		{
			if( chkCommUnit.isSelected() )
			{
				return "HUBCPU";
			}
		}

		return "";
	}

	//--------------------------------------------------------------------------------------------
	// アップデートボタン押下時
	//--------------------------------------------------------------------------------------------
	class UpdateAction extends AbstractAction
	{
		private static final long serialVersionUID = 4632649666359247669L;
		FelcomUpdate parent;

		public UpdateAction(FelcomUpdate parent)
		{
			super("Update");
			this.parent = parent;
		}

		@Override
		public void actionPerformed(ActionEvent evt)
		{
			// Each press starts a new sequence, dropping the summary and the END_MSG flag of the
			// previous one.
			result_all = "";
			end_msg_flg = false;

			Date date = new Date();
			DateFormat df = new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss.SSS]");

			System.out.println("==================================================");
			System.out.println("Update Button Pushed. " + df.format(date));

			// Set before UpdateProc so that this run only searches and lists devices in the update
			// dialog.
			ReadyFlag = true;

			parent.UpdateProc(true);
		}
	}

	//--------------------------------------------------------------------------------------------
	// 設定ボタン押下時
	//--------------------------------------------------------------------------------------------
	class SettingAction extends AbstractAction
	{
		private static final long serialVersionUID = -5043101802950943455L;
		FelcomUpdate parent;

		public SettingAction(FelcomUpdate parent)
		{
			super("Setting");
			this.parent = parent;
		}

		@Override
		public void actionPerformed(ActionEvent evt)
		{
			settingDlg.setVisible(true);
		}
	}

	//--------------------------------------------------------------------------------------------
	// ログボタン押下時
	//--------------------------------------------------------------------------------------------
	class LogAction extends AbstractAction
	{
		private static final long serialVersionUID = -5993341533660939544L;
		FelcomUpdate parent;

		public LogAction(FelcomUpdate parent)
		{
			super("Log>>");
			this.parent = parent;
		}

		@Override
		public void actionPerformed(ActionEvent evt)
		{
			// The same button opens and closes the dialog, depending on whether logDlg is null; by
			// the time of a click the panel is inside the frame, which becomes the dialog's owner.
			if( logDlg == null )
			{
				logDlg = new LogDialog((JFrame)getTopLevelAncestor(), parent);
				logButton.setText("Log<<");
				logDlg.setVisible(true);
			}
			else
			{
				logButton.setText("Log>>");
				logDlg.dispose();
				logDlg = null;
			}
		}
	}

	//--------------------------------------------------------------------------------------------
	// ログ表示クローズ
	//--------------------------------------------------------------------------------------------
	public void logDialogClosing()
	{
		// Called when the log dialog closes itself; logDlg must still be open here, since it is
		// dereferenced.
		logButton.setText("Log>>");
		logDlg.dispose();
		logDlg = null;
	}

	//--------------------------------------------------------------------------------------------
	// メインウインドウ表示文字列追加（改行付き）
	//--------------------------------------------------------------------------------------------
	void appendLine(String str)
	{
		appendLine(str, false);
	}

	//--------------------------------------------------------------------------------------------
	// メインウインドウ表示文字列追加（改行付き）
	//--------------------------------------------------------------------------------------------
	void appendLine(String str, boolean bForceOutput)
	{
		// Every call is logged with a prefix, and "[Ready] " marks unforced text during Ready
		// mode, which stays out of the text area. Inner line breaks get the prefix too, so "a\nb"
		// is logged as "[Display] a" and "[Display] b".
		String prefix = "[Display] ";

		if( ReadyFlag == true && bForceOutput == false )
		{
			prefix = "[Ready] ";
		}

		String str_tmp = str.replaceAll("\n", "\n" + prefix);

		System.out.println(prefix + str_tmp);

		if( ReadyFlag == false || bForceOutput == true )
		{
			// The text area is changed on the event dispatch thread only; the worker and the device
			// threads hand the change on to it.
			Runnable append = new Runnable()
			{
				public void run()
				{
					textArea.append(str + "\n");
					textArea.setCaretPosition(textArea.getDocument().getLength());
				}
			};

			if( EventQueue.isDispatchThread() )
			{
				append.run();
			}
			else
			{
				EventQueue.invokeLater(append);
			}
		}
	}

	//--------------------------------------------------------------------------------------------
	// Main関数
	//--------------------------------------------------------------------------------------------
	public static void main(String[] args)
	{
		// The GUI is built on the event dispatch thread, as Swing requires.
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				createAndShowGUI();
			}
		});
	}

	/**
	 * Sets the system look and feel before any component exists; if that fails, the default one
	 * stays. Closing the frame ends the program.
	 */
	public static void createAndShowGUI()
	{
		try
		{
			//--------------------------------------------------------------------------------------------
			// システムのLAFを設定する
			//--------------------------------------------------------------------------------------------
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		JFrame frame = new JFrame(version);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(new FelcomUpdate());
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	/**
	 * Takes the folder of the last class-path entry: everything up to and including the last
	 * separator, then whatever follows the last ';'. With separator \, "lib\a.jar;D:\app\tool.jar"
	 * becomes "lib\a.jar;D:\app\" and then "D:\app\". Without any separator the result is "", so
	 * files are looked up in the working directory.
	 */
	public String GetAplFolder()
	{
		String jarPath = System.getProperty("java.class.path");
		String dirPath = jarPath.substring(0, jarPath.lastIndexOf(File.separator) + 1);
		String dirPath2 = dirPath.substring(dirPath.lastIndexOf(";") + 1);

		return dirPath2;
	}


	//--------------------------------------------------------------------------------------------
	// 画面resize時にpanel1のサイズが追従しない問題への対応
	//--------------------------------------------------------------------------------------------
	@Override
	public void doLayout()
	{
		// Before layout, panel1's preferred height is set to this panel's height less 21 pixels,
		// so it follows window resizing while panel2 keeps a strip at the bottom.
		panel1.setPreferredSize(new Dimension(getWidth(), getHeight() - 20 - 1));
		super.doLayout();
	}

	/**
	 * Builds a version from file-name fields with MessageFormat.parse, where each unformatted
	 * argument takes text up to the next literal. HUBCPU "a_b_12_34_56_78.bin" and MODEM
	 * "a-12-34.56.78.bin" both give "12-34.56.78"; HANDSET "a_b_12-34.56.78.bin" gives
	 * "12-34.56.78"; INCOMING INDICATOR "a_b_12_34_56.bin" gives "12-34.56". A name that does not
	 * fit, or an unknown device name, gives "".
	 */
	private String GetVersionFromFilename(String filename, String devicename)
	{
		String ver = "";

		Object[] obj_filename;

		if( devicename.equals("HUBCPU") == true || devicename.equals("*HUBCPU") == true )
		{
			try
			{
				MessageFormat mf = new MessageFormat("{0}_{1}_{2}_{3}_{4}_{5}.{6}");

				obj_filename = mf.parse(filename);

				ver = obj_filename[2] + "-" + obj_filename[3] + "." + obj_filename[4] + "." + obj_filename[5];
			}
			catch( ParseException e )
			{
				System.out.println(e.toString());
			}
		}
		else if( devicename.equals("MODEM") == true )
		{
			try
			{
				MessageFormat mf = new MessageFormat("{0}-{1}-{2}.{3}.{4}.{5}");

				obj_filename = mf.parse(filename);

				ver = obj_filename[1] + "-" + obj_filename[2] + "." + obj_filename[3] + "." + obj_filename[4];
			}
			catch( ParseException e )
			{
				System.out.println(e.toString());
			}
		}
		else if( devicename.equals("HANDSET") == true || devicename.equals("*HANDSET") == true )
		{
			try
			{
				MessageFormat mf = new MessageFormat("{0}_{1}_{2}-{3}.{4}.{5}.{6}");

				obj_filename = mf.parse(filename);

				ver = obj_filename[2] + "-" + obj_filename[3] + "." + obj_filename[4] + "." + obj_filename[5];
			}
			catch( ParseException e )
			{
				System.out.println(e.toString());
			}
		}
		else if( devicename.equals("INCOMING INDICATOR") == true )
		{
			try
			{
				MessageFormat mf = new MessageFormat("{0}_{1}_{2}_{3}_{4}.{5}");

				obj_filename = mf.parse(filename);

				ver = obj_filename[2] + "-" + obj_filename[3] + "." + obj_filename[4];
			}
			catch( ParseException e )
			{
				System.out.println(e.toString());
			}
		}
		else
		{
			System.out.println("ERROR: GetVersionFromFilename() devicename = " + devicename);
		}

		return ver;
	}

	/**
	 * Returns one component version that the first device with this MAC (ignoring case) reported.
	 * The slot depends on the device kind: "kernel" is progver[1] for both, but "rootfs" is
	 * progver[2] on HUBCPU and progver[0] on HANDSET, and the indicator reports only softver under
	 * "image.bin". No match or an unknown type gives "".
	 */
	private String GetVersionFromIdentifyInfo(LinkedHashMap<String, Device> map, String macaddr, String type)
	{
		String ver = "";

		Collection<Device> collection = map.values();
		Iterator<Device> iter = collection.iterator();
		while( iter.hasNext() )
		{
			Device device = iter.next();

			if( device.macaddr.equalsIgnoreCase(macaddr) == true )
			{
				if( device.devicename.equals("HUBCPU") == true || device.devicename.equals("*HUBCPU") == true )
				{
					if( type.equals("bootloader") == true )
					{
						ver = device.progver[0];
					}
					else if( type.equals("kernel") == true )
					{
						ver = device.progver[1];
					}
					else if( type.equals("rootfs") == true )
					{
						ver = device.progver[2];
					}
					else if( type.equals("maintenance") == true )
					{
						ver = device.progver[3];
					}
					else if( type.equals("fpgaconfig1") == true )
					{
						ver = device.progver[4];
					}
					else if( type.equals("bootimg.bin") == true )
					{
						ver = device.progver[5];
					}
					else if( type.equals("mainimg.sbin") == true )
					{
						ver = device.progver[6];
					}
					else if( type.equals("dsp1img.sbin") == true )
					{
						ver = device.progver[7];
					}
					else if( type.equals("dsp2img.sbin") == true )
					{
						ver = device.progver[8];
					}
					else if( type.equals("dsp3img.sbin") == true )
					{
						ver = device.progver[9];
					}
					else if( type.equals("fpgaimg.bin") == true )
					{
						ver = device.progver[10];
					}
					else
					{
						System.out.println("ERROR: GetVersionFromIdentifyInfo() devicename = " + device.devicename + " type = " + type);
					}
				}
				else if( device.devicename.equals("HANDSET") == true || device.devicename.equals("*HANDSET") == true )
				{
					if( type.equals("rootfs") == true )
					{
						ver = device.progver[0];
					}
					else if( type.equals("kernel") == true )
					{
						ver = device.progver[1];
					}
					else if( type.equals("maintenance") == true )
					{
						ver = device.progver[2];
					}
					else if( type.equals("bootloader") == true )
					{
						ver = device.progver[3];
					}
					else
					{
						System.out.println("ERROR: GetVersionFromIdentifyInfo() devicename = " + device.devicename + " type = " + type);
					}
				}
				else if( device.devicename.equals("INCOMING INDICATOR") == true )
				{
					if( type.equals("image.bin") == true )
					{
						ver = device.softver;
					}
					else
					{
						System.out.println("ERROR: GetVersionFromIdentifyInfo() devicename = " + device.devicename + " type = " + type);
					}
				}
				else
				{
					System.out.println("ERROR: GetVersionFromIdentifyInfo() devicename = " + device.devicename);
				}
				// Stops at the first MAC match even when the name or type was not recognised.
				break;
			}
		}

		return ver;
	}

	/**
	 * One update or search run off the event thread; doInBackground returns the status text, and
	 * done() turns that text and the shared maps into the report.
	 */
	class UpdateSwingWorker extends SwingWorker<String, String>
	{
		// バックグランドで呼び出される
		@Override
		public String doInBackground()
		{
			System.out.println("Swing Worker Start.");

			//--------------------------------------------------------------------------------------------
			// ローカル変数
			//--------------------------------------------------------------------------------------------
			List<InetAddress> bcaddress	= new ArrayList<InetAddress>();
			List<InetAddress> list_addr	= new ArrayList<InetAddress>();
			// list_addr, list_addr_modem and list_addr_fail end up holding the targets of FLASHCP,
			// of REBOOT after success without a main cfg, and of REBOOT after failure.
			List<InetAddress> list_addr_modem	= new ArrayList<InetAddress>();
			List<InetAddress> list_addr_fail = new ArrayList<InetAddress>();
			String update_device = "";
			// Devices found in the first search of this run, keyed by IP; later polls compare
			// their counts with this map.
			LinkedHashMap<String,Device> map_device_tmp = new LinkedHashMap<String,Device>();

			//--------------------------------------------------------------------------------------------
			// 機器接続情報（アップデート前、メンテモード解除時）
			//--------------------------------------------------------------------------------------------
			map_device_all.clear();

			//--------------------------------------------------------------------------------------------
			// 機器接続情報（メンテモード時）
			//--------------------------------------------------------------------------------------------
			map_mainte.clear();

			//--------------------------------------------------------------------------------------------
			// 機器接続情報（アップデート後、ノーマルモード時）
			//--------------------------------------------------------------------------------------------
			map_normal.clear();

			//--------------------------------------------------------------------------------------------
			// チェックボックスで選択された更新対象デバイス名を格納
			//--------------------------------------------------------------------------------------------
			if( chkCommUnit.isSelected() )
			{
				// Builds the comma-joined target list; for example, Comm Unit and Incoming
				// Indicator checked give "HUBCPU,INCOMING INDICATOR", which recvDevice matches by
				// substring.
				if( update_device.isEmpty() == false )
				{
					update_device += ",";
				}
				update_device += "HUBCPU";
			}

			if( chkHandset.isSelected() )
			{
				if( update_device.isEmpty() == false )
				{
					update_device += ",";
				}
				update_device += "HANDSET";
			}

			if( chkIncom.isSelected() )
			{
				if( update_device.isEmpty() == false )
				{
					update_device += ",";
				}
				update_device += "INCOMING INDICATOR";
			}

			//--------------------------------------------------------------------------------------------
			// チェックボックス全OFFの場合
			//--------------------------------------------------------------------------------------------
			if( chkCommUnit.isSelected() == false && chkHandset.isSelected() == false && chkIncom.isSelected() == false )
			{
				// With no group checked, the run fails before any network traffic, and the reason
				// is shown in the update dialog too.
				updateDlg.append("Fail. (Device not selected)");
				return "Fail. (Device not selected)";
			}

			//--------------------------------------------------------------------------------------------
			// 順次更新時は今回の更新対象デバイスを決定する
			//--------------------------------------------------------------------------------------------
			if( ReadyFlag == false && SearchOnlyFlag == false )
			{
				// In sequential mode one run handles a single group: update_device is narrowed to
				// update_device_pos, which is set here on the first run of a sequence.
				if( update_device_pos.isEmpty() == true )
				{
					update_device_pos = GetNextUpdateDevice(update_device_pos);
				}

				if( update_device_pos.isEmpty() == true )
				{
					updateDlg.append("Fail. (Update Device was not found)(5)");
					return "Fail. (Update Device was not found)(5)";
				}

				update_device = update_device_pos;
			}

			//--------------------------------------------------------------------------------------------
			// cfg download の場合、cfgファイルが無ければエラー扱い
			//--------------------------------------------------------------------------------------------
			if( chkCfg.isSelected() == true )
			{
				// With cfg download requested, each targeted group needs its cfg file in
				// AplFolder; HUBCPU passes when either hubcpu.cfg or modem.cfg exists.
				if( update_device.indexOf("HUBCPU") != -1 )
				{
					File file1 = new File(AplFolder + "hubcpu.cfg");
					File file2 = new File(AplFolder + "modem.cfg");

					boolean exists1 = file1.exists();
					boolean exists2 = file2.exists();

					if( exists1 == false && exists2 == false )
					{
						updateDlg.append("No File. (cfg file for Comm Unit)");
						return "No File. (cfg file for Comm Unit)";
					}
				}

				if( update_device.indexOf("HANDSET") != -1 )
				{
					File file1 = new File(AplFolder + "handset.cfg");

					boolean exists1 = file1.exists();

					if( exists1 == false )
					{
						updateDlg.append("No File. (handset.cfg)");
						return "No File. (handset.cfg)";
					}
				}

				if( update_device.indexOf("INCOMING INDICATOR") != -1 )
				{
					File file1 = new File(AplFolder + "incoming_indicator.cfg");

					boolean exists1 = file1.exists();

					if( exists1 == false )
					{
						updateDlg.append("No File. (incoming_indicator.cfg)");
						return "No File. (incoming_indicator.cfg)";
					}
				}
			}

			//--------------------------------------------------------------------------------------------
			// 全てのネットワークインターフェースのbroadcastアドレス抽出
			//--------------------------------------------------------------------------------------------
			try
			{
				// Without a broadcast-capable IPv4 interface no device can be reached, so the run
				// stops here.
				getBroadcastAddress(bcaddress);
			}
			catch( SocketException e1 )
			{
				e1.printStackTrace();
				updateDlg.append("Fail. (Get Broadcast Address Error)");
				return "Fail. (Get Broadcast Address Error)";
			}

			if( bcaddress.size() < 1 )
			{
				updateDlg.append("Fail. (Broadcast Address None)");
				return "Fail. (Broadcast Address None)";
			}

			//--------------------------------------------------------------------------------------------
			// REQ IDENTIFY送信
			//--------------------------------------------------------------------------------------------
			System.out.println("Send REQ IDENTIFY");
			try
			{
				sendReqIdentify(bcaddress);
			}
			catch( SocketException e1 )
			{
				e1.printStackTrace();
				System.out.println("Fail. (Send REQ IDENTIFY Error)(1)");
				updateDlg.append("Fail. (Send REQ IDENTIFY Error)");
				return "Fail. (Send REQ IDENTIFY Error)";
			}
			catch( IOException e1 )
			{
				e1.printStackTrace();
				System.out.println("Fail. (Send REQ IDENTIFY Error)(2)");
				updateDlg.append("Fail. (Send REQ IDENTIFY Error)");
				return "Fail. (Send REQ IDENTIFY Error)";
			}

			//--------------------------------------------------------------------------------------------
			// ACK IDENTIFY受信
			//--------------------------------------------------------------------------------------------
			recvDevice(map_device_tmp, map_device_all, update_device, RecvType.All, null, true);

			//--------------------------------------------------------------------------------------------
			// Readyモードはここまで(map_device_all登録を表示させるだけ)
			//--------------------------------------------------------------------------------------------
			if( true == ReadyFlag )
			{
				// Ready mode ends after the search: devices are only listed, and the dialog's
				// update button is enabled once at least one was found.
				if( map_device_all.isEmpty() == true )
				{
					updateDlg.append("Device was not found.\n");
					appendLine("Device was not found.", true);
					return "";
				}

				updateDlg.btnUpdate.setEnabled(true);

				return "";
			}

			//--------------------------------------------------------------------------------------------
			// 対象デバイスがない場合
			//--------------------------------------------------------------------------------------------
			if( map_device_tmp.isEmpty() == true )
			{
				// No device matched. When exe_sts is still EXE_STS_NORMAL this is reported as a
				// failure; any other status returns without a failure line.
				String ret_str = "";

				if( SearchOnlyFlag == true )
				{
					switch( exe_sts )
					{
					case EXE_STS_LATEST:
						ret_str = "Device Search Done.";
						break;
					case EXE_STS_DOWN:
						ret_str = "Device Search Done.";
						break;
					case EXE_STS_NC:
						ret_str = "Device Search Done.";
						break;
					case EXE_STS_NORMAL:
					default:
						ret_str = "Update Device was not found" + "\n" + "Device Search Done.";
						break;
					}

					return ret_str;
				}
				
				switch( exe_sts )
				{
				case EXE_STS_LATEST:
					ret_str = "";
					break;
				case EXE_STS_DOWN:
					ret_str = "";
					break;
				case EXE_STS_NC:
					ret_str = "";
					break;
				case EXE_STS_NORMAL:
				default:
					ret_str = "Fail. (Update Device was not found)(1)";
					break;
				}

				return ret_str;
			}

			//--------------------------------------------------------------------------------------------
			// REQ IDENTIFYに反応したアップデート対象機器のIPアドレスを機器リストから取得
			//--------------------------------------------------------------------------------------------
			System.out.println("update_device=" + update_device);

			// Collects the addresses of devices whose name equals update_device exactly; in
			// sequential mode that is one group name, so devices already showing a '*' name are
			// left out.
			Collection<Device> collection = map_device_tmp.values();
			Iterator<Device> iter = collection.iterator();
			while( iter.hasNext() )
			{
				Device device = iter.next();

				if( device.devicename.equals(update_device) == true )
				{
					System.out.println("device.devicename=" + device.devicename);

					try
					{
						// getByName on a dotted address only checks its format; an address that
						// fails is logged and skipped.
						InetAddress addr = InetAddress.getByName(device.ipaddr);

						list_addr.add(addr);
						System.out.println("addr=" + addr);
					}
					catch( UnknownHostException e )
					{
						e.printStackTrace();
					}
				}
			}

			//--------------------------------------------------------------------------------------------
			// 更新確認のみ？
			//--------------------------------------------------------------------------------------------
			if( SearchOnlyFlag == true )
			{
				// Search-only runs stop here, turning an untouched status into EXE_STS_DONE.
				if( exe_sts == EXE_STS_NORMAL )
				{
					exe_sts = EXE_STS_DONE;
				}

				return "Device Search Done.";
			}

			//--------------------------------------------------------------------------------------------
			// Incoming Indicatorの更新の場合
			//--------------------------------------------------------------------------------------------
			if( update_device.equals("INCOMING INDICATOR") )
			{
				// Indicators are not sent into maintenance mode: each matching Device is started
				// here directly and recorded in map_mainte under the same IP.
				iter = collection.iterator();

				//--------------------------------------------------------------------------------------------
				// 機器ごとにメンテスレッドを開始する
				//--------------------------------------------------------------------------------------------
				while( iter.hasNext() )
				{
					Device device = iter.next();

					if( device.devicename.equals(update_device) == true )
					{
						//--------------------------------------------------------------------------------------------
						// メンテスレッド開始
						//--------------------------------------------------------------------------------------------
						device.start();

						//--------------------------------------------------------------------------------------------
						// メンテ機器をmapに登録
						//--------------------------------------------------------------------------------------------
						map_mainte.put(device.ipaddr, device);
					}
				}

				//--------------------------------------------------------------------------------------------
				// スレッドジョイン（すべてのスレッドが終わるのを待つ）
				//--------------------------------------------------------------------------------------------
				Set<String> keyset = map_device_tmp.keySet();
				// Waits on every device in map_device_tmp; only those whose name matched were
				// started above.
				Iterator<String> it = keyset.iterator();
				while( it.hasNext() )
				{
					Object key = it.next();
					Device device = map_device_tmp.get(key);

					try
					{
						device.join();
					}
					catch( InterruptedException e )
					{
						e.printStackTrace();
					}
				}

				//--------------------------------------------------------------------------------------------
				// アドレスリスト初期化
				//--------------------------------------------------------------------------------------------
				list_addr.clear();

				//--------------------------------------------------------------------------------------------
				// Incoming Indicator 更新済み機器のアドレス収集
				//--------------------------------------------------------------------------------------------
				collection = map_mainte.values();
				iter = collection.iterator();
				while( iter.hasNext() )
				{
					Device device = iter.next();

					try
					{
						// All indicators must report success_flg; one failure ends the run with
						// "", and done() then prints no status line.
						if( true == device.success_flg )
						{
							InetAddress addr = InetAddress.getByName(device.ipaddr);

							list_addr.add(addr);
							System.out.println("addr=" + addr);
						}
						else
						{
							//--------------------------------------------------------------------------------------------
							// 全ての機器で処理が成功していなければ終了
							//--------------------------------------------------------------------------------------------
							return "";
						}
					}
					catch( UnknownHostException e )
					{
						e.printStackTrace();
					}
				}

				if( list_addr.isEmpty() == true )
				{
					System.out.println("Fail. (Update Device was not found)(2)");
					return "Fail. (Update Device was not found)(3)";
				}

				//--------------------------------------------------------------------------------------------
				// 60秒待機
				//--------------------------------------------------------------------------------------------
				try
				{
					appendLine("Sleep 60sec");
					// Fixed 60-second pause before the normal-mode polling below.
					Thread.sleep(1 * 60 * 1000);
				}
				catch( InterruptedException e1 )
				{
					e1.printStackTrace();
				}
			}
			else
			{
				//--------------------------------------------------------------------------------------------
				// メンテモード移行
				//--------------------------------------------------------------------------------------------
				appendLine("Send _SYS:MAINTE");
				try
				{
					// Sends the maintenance command to each selected device; the loop below
					// collects the devices that then answer with '*' names.
					sendSysMsg(list_addr, "_SYS:MAINTE");
				}
				catch( SocketException e1 )
				{
					e1.printStackTrace();
					System.out.println("Fail. (_SYS:MAINTE Send Error)(1)");
					return "Fail. (_SYS:MAINTE Send Error)";
				}
				catch( IOException e1 )
				{
					e1.printStackTrace();
					System.out.println("Fail. (_SYS:MAINTE Send Error)(2)");
					return "Fail. (_SYS:MAINTE Send Error)";
				}

				//--------------------------------------------------------------------------------------------
				// メンテモードの機器を検索（最大36回）
				//--------------------------------------------------------------------------------------------
				for( int i = 1; i <= 36; i++ )
				{
					// Up to 36 polls. The broadcast addresses are read again on each poll, since
					// the ipconfig release and renew at poll 30 can change them.
					bcaddress.clear();
					try
					{
						getBroadcastAddress(bcaddress);
					}
					catch( SocketException e1 )
					{
						e1.printStackTrace();
						return "Fail. (Get Broadcast Address Error)";
					}

					if( bcaddress.size() < 1 )
					{
						return "Fail. (Broadcast Address None)";
					}

					// At poll 30 the local address lease is released and renewed with ipconfig,
					// and both outputs are read to their end into the log; any exception is logged
					// and polling goes on.
					if( i == 30 )
					{
						try
						{
							appendLine("ipconfig /release start");
							Process process = Runtime.getRuntime().exec("ipconfig /release");
							BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
							for( String line; (line = br.readLine()) != null; )
							{
								System.out.println(line);
							}
							appendLine("ipconfig /release end");

							appendLine("ipconfig /renew start");
							process = Runtime.getRuntime().exec("ipconfig /renew");
							br = new BufferedReader(new InputStreamReader(process.getInputStream()));
							for( String line; (line = br.readLine()) != null; )
							{
								System.out.println(line);
							}
							appendLine("ipconfig /renew end");
						}
						catch( Exception e )
						{
							e.printStackTrace();
						}
					}

					System.out.println("Send REQ IDENTIFY " + i);
					appendLine("MAINT Search " + i);
					try
					{
						sendReqIdentify(bcaddress);
					}
					catch( SocketException e )
					{
						e.printStackTrace();
						System.out.println("Fail. (Send REQ IDENTIFY Error)(3)");

						//--------------------------------------------------------------------------------------------
						// 5sスリープ
						//--------------------------------------------------------------------------------------------
						try
						{
							// A failed send waits 5 seconds and skips this poll's listen; the
							// attempt still counts toward the 36.
							Thread.sleep(5 * 1000);
						}
						catch( InterruptedException e1 )
						{
							e1.printStackTrace();
						}

						continue;
					}
					catch( IOException e )
					{
						e.printStackTrace();
						System.out.println("Fail. (Send REQ IDENTIFY Error)(4)");

						//--------------------------------------------------------------------------------------------
						// 5sスリープ
						//--------------------------------------------------------------------------------------------
						try
						{
							Thread.sleep(5 * 1000);
						}
						catch( InterruptedException e1 )
						{
							e1.printStackTrace();
						}

						continue;
					}

					// Maintenance listen with map_device_tmp as the earlier record and no cfg
					// init, so each newly seen maintenance device inherits its earlier versions
					// and cfg paths and is started at once.
					recvDevice(map_mainte, null, update_device, RecvType.Mainte, map_device_tmp, false);

					System.out.println("map_device.size()=" + map_device_tmp.size());
					System.out.println("map_mainte.size()=" + map_mainte.size());

					//--------------------------------------------------------------------------------------------
					// すべての機器がメンテモードになったら終了
					//--------------------------------------------------------------------------------------------
					if( map_mainte.size() >= map_device_tmp.size() )
					{
						// Stops early once at least as many maintenance devices answered as were
						// found at first.
						break;
					}
				}

				if( map_mainte.isEmpty() == true )
				{
					return "Fail. (Maintenance Device was not found)";
				}

				// Fewer maintenance devices than found at first ends the run as a failure at this
				// point.
				if( map_mainte.size() < map_device_tmp.size() )
				{
					return "Fail. (Error Send _SYS:MAINTE)";
				}

				//--------------------------------------------------------------------------------------------
				// スレッドジョイン（すべてのスレッドが終わるのを待つ）
				//--------------------------------------------------------------------------------------------
				Set<String> keyset = map_mainte.keySet();
				// Waits for every maintenance Device to finish before choosing the message each
				// one gets.
				Iterator<String> it = keyset.iterator();
				while( it.hasNext() )
				{
					Object key = it.next();
					Device device = map_mainte.get(key);

					try
					{
						device.join();
						System.out.println("Thread End. " + device.devicename + " (" + device.macaddr + "," + device.ipaddr + ")");
					}
					catch( InterruptedException e )
					{
						e.printStackTrace();
					}
				}

				//--------------------------------------------------------------------------------------------
				// アドレスリスト初期化
				//--------------------------------------------------------------------------------------------
				list_addr.clear();
				list_addr_modem.clear();
				list_addr_fail.clear();

				//--------------------------------------------------------------------------------------------
				// 送信先アドレスの振り分け
				//--------------------------------------------------------------------------------------------
				collection = map_mainte.values();
				iter = collection.iterator();
				while( iter.hasNext() )
				{
					Device device = iter.next();

					try
					{
						InetAddress addr = InetAddress.getByName(device.ipaddr);

						// Successful devices with a main cfg path get FLASHCP; successful ones
						// without it, and every failed one, get REBOOT.
						if( true == device.success_flg )
						{
							if( device.cfg_file.isEmpty() == true )
							{
								list_addr_modem.add(addr);
								System.out.println("list_addr_modem.add( " + addr + " )");
							}
							else
							{
								list_addr.add(addr);
								System.out.println("list_addr.add( " + addr + " )");
							}
						}
						else
						{
							list_addr_fail.add(addr);
							System.out.println("list_addr_fail.add( " + addr + " )");
						}
					}
					catch( UnknownHostException e )
					{
						e.printStackTrace();
					}
				}

				// When there is nothing to send this is only logged; the normal-mode polling still
				// runs.
				if( list_addr.isEmpty() == true && list_addr_modem.isEmpty() == true )
				{
					System.out.println("Fail. (Update Device was not found)(4)");
				}

				// A send error here ends the run before the normal-mode polling.
				if( list_addr.isEmpty() == false )
				{
					appendLine("Send _SYS:FLASHCP");
					try
					{
						sendSysMsg(list_addr, "_SYS:FLASHCP");
					}
					catch( SocketException e1 )
					{
						e1.printStackTrace();
						return "Fail. (_SYS:FLASHCP Send Error)";
					}
					catch( IOException e1 )
					{
						e1.printStackTrace();
						return "Fail. (_SYS:FLASHCP Send Error)";
					}
				}

				if( list_addr_modem.isEmpty() == false )
				{
					appendLine("Send _SYS:REBOOT");
					try
					{
						sendSysMsg(list_addr_modem, "_SYS:REBOOT");
					}
					catch( SocketException e1 )
					{
						e1.printStackTrace();
						return "Fail. (_SYS:REBOOT Send Error)";
					}
					catch( IOException e1 )
					{
						e1.printStackTrace();
						return "Fail. (_SYS:REBOOT Send Error)";
					}
				}

				if( list_addr_fail.isEmpty() == false )
				{
					appendLine("Send _SYS:REBOOT");
					try
					{
						sendSysMsg(list_addr_fail, "_SYS:REBOOT");
					}
					catch( SocketException e1 )
					{
						e1.printStackTrace();
						return "Fail. (_SYS:REBOOT Send Error)";
					}
					catch( IOException e1 )
					{
						e1.printStackTrace();
						return "Fail. (_SYS:REBOOT Send Error)";
					}
				}
			}

			//--------------------------------------------------------------------------------------------
			// 通常モードへの復帰を検索（最大120回）
			//--------------------------------------------------------------------------------------------
			for( int i = 1; i <= 120; i++ )
			{
				// Up to 120 polls for the devices to come back in normal mode; at poll 114 the
				// ipconfig release and renew is repeated.
				bcaddress.clear();
				try
				{
					getBroadcastAddress(bcaddress);
				}
				catch( SocketException e1 )
				{
					e1.printStackTrace();
					return "Fail. (Get Broadcast Address Error)";
				}

				if( bcaddress.size() < 1 )
				{
					return "Fail. (Broadcast Address None)";
				}
				else if( i == 114 )
				{
					try
					{
						appendLine("ipconfig /release start");
						Process process = Runtime.getRuntime().exec("ipconfig /release");
						BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
						for( String line; (line = br.readLine()) != null; )
						{
							System.out.println(line);
						}
						appendLine("ipconfig /release end");
						
						appendLine("ipconfig /renew start");
						process = Runtime.getRuntime().exec("ipconfig /renew");
						br = new BufferedReader(new InputStreamReader(process.getInputStream()));
						for( String line; (line = br.readLine()) != null; )
						{
							System.out.println(line);
						}
						appendLine("ipconfig /renew end");
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				}

				System.out.println("Send REQ IDENTIFY " + i);
				appendLine("NORMAL Search " + i);
				try
				{
					sendReqIdentify(bcaddress);
				}
				catch( SocketException e )
				{
					e.printStackTrace();
					System.out.println("Fail. (Send REQ IDENTIFY Error)(3)");

					//--------------------------------------------------------------------------------------------
					// 5sスリープ
					//--------------------------------------------------------------------------------------------
					try
					{
						Thread.sleep(5 * 1000);
					}
					catch( InterruptedException e1 )
					{
						e1.printStackTrace();
					}

					continue;
				}
				catch( IOException e )
				{
					e.printStackTrace();
					System.out.println("Fail. (Send REQ IDENTIFY Error)(4)");

					//--------------------------------------------------------------------------------------------
					// 5sスリープ
					//--------------------------------------------------------------------------------------------
					try
					{
						Thread.sleep(5 * 1000);
					}
					catch( InterruptedException e1 )
					{
						e1.printStackTrace();
					}

					continue;
				}

				// Normal listen without cfg init or earlier records, so no device is started here;
				// map_normal is not cleared between polls and only grows.
				recvDevice(map_normal, null, update_device, RecvType.Normal, null, false);

				//--------------------------------------------------------------------------------------------
				// 機器の中にメンテモードのままのモノがないかチェックする
				//--------------------------------------------------------------------------------------------
				boolean req_end = true;
				Device device_tmp;

				// collection holds map_mainte's devices at this point (both branches above set
				// it), so polling ends only when each of them has answered in normal mode with the
				// same MAC.
				Iterator<Device> iter1 = collection.iterator();
				while( iter1.hasNext() )
				{
					boolean exists_flg = false;
					device_tmp = iter1.next();

					Collection<Device> collection2 = map_normal.values();
					Iterator<Device> iter2 = collection2.iterator();
					while( iter2.hasNext() )
					{
						Device device_tmp2 = iter2.next();

						if( device_tmp.macaddr.equalsIgnoreCase(device_tmp2.macaddr) == true )
						{
							exists_flg = true;
							break;
						}
					}

					//--------------------------------------------------------------------------------------------
					// 該当機器すべてが通常モードになっていない限り繰り返す
					//--------------------------------------------------------------------------------------------
					if( exists_flg == false )
					{
						req_end = false;
						System.out.println("no device mac = " + device_tmp.macaddr);
					}
				}

				//--------------------------------------------------------------------------------------------
				// すべての機器が通常モードに戻ったら終了
				//--------------------------------------------------------------------------------------------
				if( req_end == true )
				{
					break;
				}
			}

			// After the polls, an empty map_normal, or one with fewer entries than map_device_tmp,
			// counts as failure.
			if( map_normal.isEmpty() == true )
			{
				return "Fail. (Normal Device was not found)";
			}

			if( map_normal.size() < map_device_tmp.size() )
			{
				return "Fail. (Some Normal Devices was not found)";
			}

			// Only a complete cycle sets EXE_STS_DONE.
			exe_sts = EXE_STS_DONE;

			return "Done.";
		}

		// 中間経過をdoInBackgroundから GUI (EventDispatchThread) に通知する。
		// バックグランドで呼び出された後の適当なタイミングで呼び出される。
		@Override
		protected void process( List<String> chunks )
		{
			// Runs on the event thread with the chunks published since the last call, appending
			// each as one line.
			System.out.println("process()");
			for (String message : chunks)
			{
				appendLine(message);
			}
		}

		// doInBackgroundが終了し、EventDispatchThread から GUI に通知する。このメソッドは、
		// doInBackgroundが
		// 終了するタイミングで呼び出される。
		@Override
		public void done()
		{
			// Runs on the event thread after doInBackground: it reports the run, merges retry
			// results into the first run's records, and chooses between a retry, the next group
			// and the final summary.
			System.out.println("done()");

			// The dialog's timer, animation and re-search button are updated only while the dialog
			// is visible.
			if( updateDlg.isVisible() )
			{
				updateDlg.timerLabel.Stop();
				updateDlg.animatedLabel.stopAnimation();
				updateDlg.btnReSearch.setEnabled(true);
			}

			// メインウインドウのプログレスバーを不定型から定型へ切り替え
			bar.setIndeterminate(false);
			statusPanel.revalidate();

			String text = null;
			// get() returns at once because the work has finished; an exception inside
			// doInBackground is shown as "Exception".
			if( isCancelled() )
			{
				text = "Cancelled";
			}
			else
			{
				try
				{
					text = get();
				}
				catch( Exception ex )
				{
					ex.printStackTrace();
					text = "Exception";
				}
			}

			// An empty result string prints no status line.
			if( text != "" )
			{
				appendLine(text, true);
				appendLine("", true);
			}

			appendLine("----------------------------------------------------------------------");

			// On a retry, the counters of this run's maintenance devices are added into the first
			// run's Device with the same IP, whose status and run number are overwritten; devices
			// whose IP is not in the first run are skipped.
			if( proc_cnt != 1 )
			{
				//--------------------------------------------------------------------------------------------
				// 初回の結果にリトライ時の結果を反映する
				//--------------------------------------------------------------------------------------------
				Iterator<String> itr = map_mainte.keySet().iterator();
				while( itr.hasNext() )
				{
					String ipaddr = itr.next();
					Device device = map_mainte.get(ipaddr);
					Device device_1st = map_mainte_1st.get(ipaddr);
					
					if( device_1st != null )
					{
						//--------------------------------------------------------------------------------------------
						// エラー数の加算
						//--------------------------------------------------------------------------------------------	
						device_1st.ftp_err += device.ftp_err;
						device_1st.telnet_err += device.telnet_err;
						device_1st.sum_err += device.sum_err;
						device_1st.compare_err += device.compare_err;

						device_1st.exe_sts = device.exe_sts;
						device_1st.proc_cnt = proc_cnt;
					}
				}
			}
			else
			{
				// First run: the maps are copied because the next run's doInBackground clears
				// map_device_all and map_mainte in place. The copies share the same Device
				// objects.
				map_device_all_1st = new LinkedHashMap<String,Device>(map_device_all);
				map_mainte_1st = new LinkedHashMap<String,Device>(map_mainte);
			}

			String result_all_tmp = "";
			// Counts devices whose report has at least one [NG] line; a count above zero can
			// trigger the retry below.
			int error_cnt = 0;

			//--------------------------------------------------------------------------------------------
			// アップデート結果を表示する
			//--------------------------------------------------------------------------------------------
			boolean update_flg_communit = false;
			boolean update_flg_handset = false;
			boolean update_flg_incom = false;
			if( SearchOnlyFlag == false )
			{
				// Reports each device from the first run's search, using its maintenance-mode
				// record when one has the same MAC, which also sets update_flg.
				Iterator<String> itr = map_device_all_1st.keySet().iterator();
				while( itr.hasNext() )
				{
					String result_str = "";
					String result_title = "";
					String ipaddr = itr.next();
					Device device = map_device_all_1st.get(ipaddr);

					//--------------------------------------------------------------------------------------------
					// アップデート対象デバイスは map_mainte に登録されている
					//--------------------------------------------------------------------------------------------
					int update_flg = 0;
					for( Map.Entry<String, Device> entry : map_mainte_1st.entrySet() )
					{
						if( device.macaddr.equalsIgnoreCase(entry.getValue().macaddr) == true )
						{
							device = entry.getValue();
							update_flg = 1;
							break;
						}
					}

					System.out.println("update_flg = " + update_flg);

					result_str += device.devicename + " (" + device.macaddr + "," + ipaddr + ")\n";
					result_str += "\n";

					if( update_flg == 1 )
					{
						//--------------------------------------------------------------------------------------------
						// 各部品(modem.cfg)の結果表示
						//--------------------------------------------------------------------------------------------
						if( device.devicename.equals("*HUBCPU") )
						{
							// *HUBCPU lists its modem parts first, reading their versions with the
							// MODEM file-name pattern.
							Iterator<String> itr2 = device.map_cfg_modem_1st.keySet().iterator();
							while( itr2.hasNext() )
							{
								String type = itr2.next();
								String path = device.map_cfg_modem_1st.get(type);

								System.out.println("type = " + type);
								System.out.println("path = " + path);

								File file = new File(path);

								String filename = file.getName();
								//--------------------------------------------------------------------------------------------
								// ファイル名からバージョンを取得（ファイル名に決まりごとのフォーマットがある）
								//--------------------------------------------------------------------------------------------
								String ver_put = GetVersionFromFilename( filename, "MODEM" );

								System.out.println("ver_put = " + ver_put);

								//--------------------------------------------------------------------------------------------
								// 現在のバージョンを機器の応答情報から取得
								//--------------------------------------------------------------------------------------------
								String ver_now = GetVersionFromIdentifyInfo( map_normal, device.macaddr, type );

								System.out.println("ver_now = " + ver_now);

								if( ver_put.equals(ver_now) )
								{
									// [OK] when the version in the sent file's name equals what
									// the device now reports in map_normal. The path is shown cut
									// by AplFolder's length, so cfg paths must start with that
									// folder.
									result_str += "[OK] " + path.substring(device.AplFolder.length()) + "\n";
								}
								else
								{
									result_str += "[NG] " + path.substring(device.AplFolder.length()) + "\n";
								}
							}
							result_str += "\n";
						}

						//--------------------------------------------------------------------------------------------
						// 各部品の結果表示
						//--------------------------------------------------------------------------------------------
						Iterator<String> itr2 = device.map_cfg_1st.keySet().iterator();
						// Then the device's own parts; map_cfg_1st maps each component type to the
						// path of its file.
						while( itr2.hasNext() )
						{
							String type = itr2.next();
							String path = device.map_cfg_1st.get(type);

							System.out.println("type = " + type);
							System.out.println("path = " + path);

							File file = new File(path);

							String filename = file.getName();
							//--------------------------------------------------------------------------------------------
							// ファイル名からバージョンを取得（ファイル名に決まりごとのフォーマットがある）
							//--------------------------------------------------------------------------------------------
							String ver_put = GetVersionFromFilename( filename, device.devicename );

							System.out.println("ver_put = " + ver_put);

							//--------------------------------------------------------------------------------------------
							// 現在のバージョンを機器の応答情報から取得
							//--------------------------------------------------------------------------------------------
							String ver_now = GetVersionFromIdentifyInfo( map_normal, device.macaddr, type );

							System.out.println("ver_now = " + ver_now);

							if( ver_put.equals(ver_now) )
							{
								result_str += "[OK] " + path.substring(device.AplFolder.length()) + "\n";
							}
							else
							{
								result_str += "[NG] " + path.substring(device.AplFolder.length()) + "\n";
							}
						}


						//--------------------------------------------------------------------------------------------
						// エラー詳細表示
						//--------------------------------------------------------------------------------------------
						if( result_str.indexOf("[NG]") != -1 )
						{
							//--------------------------------------------------------------------------------------------
							// FTPエラー詳細表示
							//--------------------------------------------------------------------------------------------
							if( device.ftp_err > 0 )
							{
								// Error counters appear only when at least one part is NG; after
								// retries they hold the totals summed above.
								result_str += "FTP Error:" + device.ftp_err + "\n";
							}
	
							//--------------------------------------------------------------------------------------------
							// TELNETエラー詳細表示
							//--------------------------------------------------------------------------------------------
							if( device.telnet_err > 0 )
							{
								result_str += "TELNET Error:" + device.telnet_err + "\n";
							}

							//--------------------------------------------------------------------------------------------
							// SUMエラー詳細表示
							//--------------------------------------------------------------------------------------------
							if( device.sum_err > 0 )
							{
								result_str += "SUM Error:" + device.sum_err + "\n";
							}
	
							//--------------------------------------------------------------------------------------------
							// COMPAREエラー詳細表示
							//--------------------------------------------------------------------------------------------
							if( device.compare_err > 0 )
							{
								result_str += "Compare Error:" + device.compare_err + "\n";
							}
						}

						if( device.proc_cnt > 1 )
						{
							// The record's proc_cnt is set on retries, so a value of 3 shows
							// "Retry Count:2".
							result_str += "Retry Count:" + (device.proc_cnt - 1) + "\n";
						}
					}

					if( SearchOnlyFlag == true )
					{
						switch( device.exe_sts )
						{
						case EXE_STS_DONE:
							result_title = "Search result .updated";
							break;
						case EXE_STS_LATEST:
							result_title = "Search result .not updated (the same version)";
							break;
						case EXE_STS_DOWN:
							result_title = "Search result .not updated (older version)";
							break;
						case EXE_STS_NC:
						case EXE_STS_NORMAL:
						default:
							result_title = "Search result .not updated";
							break;
						}
					}
					else
					{
						// The device's own status picks the title and its summary line: DONE is OK
						// only without any NG part, the same version counts as OK, an older
						// version as NG, and any other status marks its group for the Ready time
						// estimate.
						switch( device.exe_sts )
						{
						case EXE_STS_DONE:
							if( result_str.indexOf("[NG]") == -1 )
							{
								result_title = "Update result .updated successful";
	
								result_all_tmp += "[OK] " + device.GetDeviceName() + " (" + device.macaddr + ")\n";
							}
							else
							{
								result_title = "Update result .not updated";

								result_all_tmp += "[NG] " + device.GetDeviceName() + " (" + device.macaddr + ")\n";

								System.out.println("Update result .not updated (1)");
							}
							break;
						case EXE_STS_LATEST:
							result_title = "Update result .not updated (the same version)";
	
							result_all_tmp += "[OK] " + device.GetDeviceName() + " (" + device.macaddr + "): .not updated (the same version)\n";
	
							break;
						case EXE_STS_DOWN:
							result_title = "Update result .not updated (older version)";
	
							result_all_tmp += "[NG] " + device.GetDeviceName() + " (" + device.macaddr + "): .not updated (older version)\n";
	
							break;
						case EXE_STS_NC:
						case EXE_STS_NORMAL:
						default:
							result_title = "Update result .not updated";
							System.out.println("Update result .not updated (2)");
	
							if( device.devicename.equals("HUBCPU") || device.devicename.equals("*HUBCPU") )
							{
								update_flg_communit = true;
							}
							else if( device.devicename.equals("MODEM") )
							{
								update_flg_communit = true;
							}
							else if( device.devicename.equals("HANDSET") || device.devicename.equals("*HANDSET") )
							{
								update_flg_handset = true;
							}
							else if( device.devicename.equals("INCOMING INDICATOR") )
							{
								update_flg_incom = true;
							}
							break;
						}
					}

					appendLine(result_title);
					appendLine("----------------------------------------------------------------------");
					appendLine(result_str + "----------------------------------------------------------------------");
					
					// Counting is per device: one device with several NG parts adds one.
					if( result_str.indexOf("[NG]") != -1 )
					{
						error_cnt++;
					}
					if( result_str.indexOf("[OK]") != -1 )
					{
						end_msg_flg = true;
					}
				}
			}

			appendLine("");

			//--------------------------------------------------------------------------------------------
			// メインウインドウ操作有効化
			//--------------------------------------------------------------------------------------------
			chkCommUnit.setEnabled(true);
			chkHandset.setEnabled(true);
			chkIncom.setEnabled(true);
			settingButton.setEnabled(true);
			logButton.setEnabled(true);
			chkDown.setEnabled(true);
			chkCfg.setEnabled(true);
			settingDlg.btnSearch.setEnabled(true);
			
			// The Update button is enabled last; in sequential mode UpdateProc disables the
			// controls again as soon as the next run starts.
			updateButton.setEnabled(true);

			//--------------------------------------------------------------------------------------------
			// Readyのときだけ、送信完了時、残り時間を更新する
			//--------------------------------------------------------------------------------------------
			if( ReadyFlag == true )
			{
				// Ready mode adds one estimate per group still not updated; for example, pending
				// Comm Unit and Handset add 720 and 300 seconds.
				if( update_flg_communit == true )
				{
					timerLabel.AddExpectedTime(UPDATE_TIME_HUBCPU);
					updateDlg.timerLabel.AddExpectedTime(UPDATE_TIME_HUBCPU);
				}

				if( update_flg_handset == true )
				{
					timerLabel.AddExpectedTime(UPDATE_TIME_HANDSET);
					updateDlg.timerLabel.AddExpectedTime(UPDATE_TIME_HANDSET);
				}

				if( update_flg_incom == true )
				{
					timerLabel.AddExpectedTime(UPDATE_TIME_INCOM);
					updateDlg.timerLabel.AddExpectedTime(UPDATE_TIME_INCOM);
				}

				timerLabel.setTimer();
				updateDlg.timerLabel.setTimer();
			}

			System.out.println(timerLabel.GetIntervalTime());

			// Retries the same group when a device had an NG part, the run was not a search,
			// exe_sts is none of the same-version, older-version and not-connected statuses, and
			// fewer than 3 runs were made; proc_cnt going 1, 2, 3 allows at most two retries.
			if( SearchOnlyFlag == false && exe_sts != EXE_STS_LATEST && exe_sts != EXE_STS_DOWN && exe_sts != EXE_STS_NC && error_cnt > 0 && proc_cnt < 3 )
			{
				proc_cnt++;

				// The retry adds the expected time of the group in update_device_pos, which stays
				// empty in Ready mode, so nothing is added there.
				if( update_device_pos.equals("HUBCPU") == true )
				{
					timerLabel.AddExpectedTime(UPDATE_TIME_HUBCPU);
					updateDlg.timerLabel.AddExpectedTime(UPDATE_TIME_HUBCPU);
				}
				else if( update_device_pos.equals("HANDSET") == true )
				{
					timerLabel.AddExpectedTime(UPDATE_TIME_HANDSET);
					updateDlg.timerLabel.AddExpectedTime(UPDATE_TIME_HANDSET);
				}
				else if( update_device_pos.equals("INCOMING INDICATOR") == true )
				{
					timerLabel.AddExpectedTime(UPDATE_TIME_INCOM);
					updateDlg.timerLabel.AddExpectedTime(UPDATE_TIME_INCOM);
				}

				timerLabel.setTimer();
				updateDlg.timerLabel.setTimer();

				// Starts the retry from the event thread with a new worker; this call to done()
				// ends right after.
				UpdateProc(false);
			}
			else
			{
				// Group finished: its summary lines join result_all, and the run counter starts
				// again at 1.
				proc_cnt = 1;

				//--------------------------------------------------------------------------------------------
				// アップデート結果保持
				//--------------------------------------------------------------------------------------------
				result_all += result_all_tmp;
				
				//--------------------------------------------------------------------------------------------
				// 次のデバイスを更新する
				//--------------------------------------------------------------------------------------------
				if( SearchOnlyFlag == false && ReadyFlag == false )
				{
					// In sequential mode the next checked group starts at once, and the summary
					// waits until GetNextUpdateDevice returns "".
					update_device_pos = GetNextUpdateDevice(update_device_pos);
					if( update_device_pos.isEmpty() == false )
					{
						UpdateProc(false);
						return;
					}
				}

				//--------------------------------------------------------------------------------------------
				// 全てのデバイス更新終了
				//--------------------------------------------------------------------------------------------
				if( result_all.equals("") == false )
				{
					// The final summary is printed only when some run added a summary line.
					appendLine("\n\n\n\n\n\n\n\n\n");
					appendLine("-----------------------------------------------------------------------------");
					appendLine("Update result:");
					appendLine("");
					appendLine(result_all + "-----------------------------------------------------------------------------");
					
					if( end_msg_flg == true )
					{
						appendLine(END_MSG);
					}

					appendLine("\n\n\n\n\n\n\n\n\n");
				}

				// Search-only mode lasts for a single sequence.
				SearchOnlyFlag = false;

				//--------------------------------------------------------------------------------------------
				// 停止
				//--------------------------------------------------------------------------------------------
				timerLabel.Stop();
				animatedLabel.stopAnimation();
			}
		}
	}
}
