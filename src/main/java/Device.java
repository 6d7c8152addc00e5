/*
 * Updates the firmware of one networked device on its own thread, driven by a parent window that
 * supplies the folder, the option checkboxes and the log. CfgFileInit has to run before run(): it
 * picks a fixed cfg file or builds one by comparing versions in image file names with the versions
 * the device reported (progver, softver), and stores the paths in cfg_file and cfg_file_modem.
 * run() loads those cfg files into target-to-path maps and uploads a flashcp.cfg, then sends each
 * image by FTP. Each image is checked either with md5sum over Telnet or, for the modem images, by
 * downloading it back and comparing bytes. Progress goes to a per-device progress bar, status goes
 * to exe_sts (often mirrored into the parent), and failures go to the error counters.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class Device extends Thread{

	String header;
	String devicename;
	String macaddr;
	String ipaddr;
	String contents;
	/**
	 * Version reported by an incoming indicator; it is parsed as three numbers in the form a-b.c
	 * and compared with the image file name.
	 */
	String softver;

	/**
	 * Base folder copied from the parent. Every path here is built by appending to it, as in
	 * AplFolder + "temp/...".
	 */
	String AplFolder;
	/**
	 * Path of the cfg for the device's own images; an empty string means none. It is set by
	 * CfgFileInit or the auto-create methods and read by run().
	 */
	String cfg_file="";
	/**
	 * Path of the cfg for modem images; run() loads it only for the "*HUBCPU" device.
	 */
	String cfg_file_modem="";
	/**
	 * Versions the device reported, indexed by slot. The code reads indices 0, 1, 2, 4, 6 to 10,
	 * and 11 (the FPGA version), and calls isEmpty on them, so those entries must be non-null.
	 */
	String[] progver=new String[12];
	String[] normal_progver=new String[12];

	/**
	 * Outcome code, using the parent's EXE_STS_* constants; it ends as EXE_STS_DONE only after
	 * every file is sent.
	 */
	int exe_sts;
	/**
	 * Sum of the byte sizes of all files to send, used as the denominator for the progress bar;
	 * run() refuses to send when it is below 1.
	 */
	long total_size=0;
	/**
	 * Bytes sent so far across both maps, reset before the modem map; the md5sum files are not
	 * counted.
	 */
	long total_transferred=0;
	int proc_cnt=1;
	/**
	 * Failure counters raised on the FTP, Telnet, md5sum and read-back compare paths respectively.
	 */
	int ftp_err=0;
	int telnet_err=0;
	int sum_err=0;
	int compare_err=0;
	
	/**
	 * True only when run() reaches its end with every file sent; any early return leaves it false.
	 */
	boolean success_flg;

	/**
	 * Maps a flash target type to the local path of its image, in cfg file order. A repeated
	 * target replaces the earlier path but keeps the first position.
	 */
	LinkedHashMap<String, String> map_cfg = new LinkedHashMap<String, String>();
	LinkedHashMap<String, String> map_cfg_modem = new LinkedHashMap<String, String>();

	/**
	 * Copies of the maps taken on the first pass (parent.proc_cnt == 1), so later passes do not
	 * overwrite them.
	 */
	LinkedHashMap<String, String> map_cfg_1st = null;
	LinkedHashMap<String, String> map_cfg_modem_1st = null;

	/**
	 * Local paths of the images that were sent and verified, in send order.
	 */
	ArrayList<String> put_files = new ArrayList<String>();

	FelcomUpdate parent; 

	/**
	 * Takes the application folder from the parent at construction, so a later change to
	 * parent.AplFolder does not reach this device.
	 */
	public Device(FelcomUpdate p){
		parent = p;
        AplFolder = parent.AplFolder;
    }
	
	/**
	 * Reads a cfg of "file target" lines into map, keyed by target, with AplFolder prefixed to the
	 * file. An empty filename means nothing to load; a missing or unreadable file is only printed
	 * and leaves the map partly filled.
	 */
	private void LoadConfigFile(String filename,LinkedHashMap<String, String> map){
		if(filename.isEmpty())return;

		try {

			File file = new File(filename);
			BufferedReader br = new BufferedReader(new FileReader(file));

			String str;

			while((str = br.readLine()) != null)
			{
				// Only a '#' in the first column marks a comment line.
				if(str.indexOf("#") == 0)continue;
				
				StringTokenizer st = new StringTokenizer(str," ");
				// Lines with fewer than two space-separated tokens are skipped; tokens after the
				// second are ignored.
				if(st.countTokens() < 2)continue;				
				
				String binFileName = st.nextToken();	//ファイル名取得
				String type = st.nextToken();		//書き込み先取得

				// For example, the line "./hubcpu_bin/a.bin kernel" stores kernel -> AplFolder +
				// "./hubcpu_bin/a.bin".
				map.put(type,AplFolder + binFileName);

				System.out.println(filename + " : " + type + "," + binFileName);
			}
			br.close();
		} 
		catch (FileNotFoundException e){
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Adds up the byte sizes of every file in the map; a missing file has length 0, so it counts
	 * as zero here and only fails later in PutFiles.
	 */
	private int GetTotalSize(LinkedHashMap<String, String> map){
		String binFileName;
		int total_size = 0;

		Iterator<String> it = map.keySet().iterator();
		while(it.hasNext())
		{
			String key = it.next();
			binFileName = map.get(key);
			
			File file = new File(binFileName);
			total_size += (int)file.length();
		}
		System.out.println(devicename + " (" + macaddr + "," + ipaddr + ") total_size=" + total_size);
		System.out.flush();	//バッファを空にする
		
		return total_size;
	}

	/**
	 * Uploads one local file under a remote name with PutFtp, calling Write until the returned
	 * counts reach the file size. It returns 0 on success and -1 on a failed Init or Write,
	 * closing the PutFtp each time; no checksum is checked.
	 */
	private int PutFile(String hostName,
								String userName,
								String password,
								String sendFileName,
								String storFileName
								) {
		//送信ファイル読み込み
		File file = new File(sendFileName);
		int file_size = (int)file.length();
		int transferred = 0;
		int ret;
		
		PutFtp putFtp = new PutFtp();
		if( putFtp.Init(hostName, userName, password, sendFileName, storFileName) < 0 ){
			parent.appendLine("Update Failure. (" + devicename + "," + macaddr + ") cfg putFtp.Init()");
			putFtp.Close();
			return -1;
		}
		// Each Write is expected to return the bytes it moved; a negative value means failure.
		while(transferred < file_size) {
			ret =  putFtp.Write();
			if(ret < 0) {
				parent.appendLine("Update Failure. (" + devicename + "," + macaddr + ") cfg putFtp.Write()");
				putFtp.Close();
				return -1;
			}
			transferred += ret;
		}
		putFtp.Close();
		return 0;

	}
	/**
	 * Sends every image in map_cfg in order and verifies each one. It returns -1 at the first
	 * failure, so later images are not sent, and files already sent stay in put_files.
	 */
	private int PutFiles(String hostName,
								String userName,
								String password,
								LinkedHashMap<String, String> map_cfg,
								JProgressBar bar
								) {
		String sendFileName = null;
		String getFileName = null;
		String storFileName = null;

		Iterator<String> it = map_cfg.keySet().iterator();
		while(it.hasNext()){
			String key = it.next();
			sendFileName = map_cfg.get(key);
			
			// Each image gets up to CNT_MAX attempts. An attempt ends the loop on a passing md5sum
			// check, or at once when the modem or indicator login is in use; a failed check
			// re-sends both files.
			int CNT_MAX = 10; 
			int i;
			//md5sum確認NGの場合は再送する(最大CNT_MAX回)
			for(i=1;i<=CNT_MAX;i++){
				//送信ファイル読み込み
				File file = new File(sendFileName);
				if(!file.exists()){
					parent.appendLine("Update Failure. (" + devicename + "," + macaddr + ") No File: " + sendFileName);
					return -1;
				}
				int file_size = (int)file.length();
				// With the modem user name or the indicator password, the remote name is the map
				// key (the target type). Otherwise it is the local file's base name.
				if(userName != "root@modemcpu" && password != "Netsilicon")
					storFileName = file.getName();
				else
					storFileName = key;

				parent.appendLine("put " + storFileName + " (" + i + ")");
				//FTP Put
				PutFtp putFtp = new PutFtp();
				if( putFtp.Init(hostName, userName, password, sendFileName, storFileName) < 0 ){
					parent.appendLine("Update Failure. (" + devicename + "," + macaddr + ") putFtp.Init()");
					putFtp.Close();
					ftp_err++;
					return -1;
				}
				int ret;
				int transferred = 0;
				while(transferred < file_size) {
					ret =  putFtp.Write();
					if(ret < 0) {
						parent.appendLine("Update Failure. (" + devicename + "," + macaddr + ") putFtp.Write()");
						putFtp.Close();
						ftp_err++;
						return -1;
					}
					transferred += ret;

					total_transferred += ret;
					// Percentage over all maps, e.g. 500 of total_size 2000 gives 25. run()
					// ensures total_size is at least 1.
					bar.setValue((int)(total_transferred * 100/ total_size));
				}
				putFtp.Close();
				
				// The modem and indicator logins skip the md5sum upload and Telnet check; modem
				// images are checked by read-back below.
				if(userName == "root@modemcpu" || password == "Netsilicon")
					break;

				//送信ファイル読み込み
				file = new File(sendFileName + ".md5sum");
				if(!file.exists()){
					parent.appendLine("Update Failure. (" + devicename + "," + macaddr + ") No File: " + sendFileName + ".md5sum");
					return -1;
				}
				file_size = (int)file.length();
				//FTP Put
				parent.appendLine("put " + storFileName + ".md5sum" + " (" + i + ")");
				putFtp = new PutFtp();
				if( putFtp.Init(hostName, userName, password, sendFileName + ".md5sum", storFileName + ".md5sum") < 0 ){
					parent.appendLine("Update Failure. (" + devicename + "," + macaddr + ") putFtp.Init()");
					putFtp.Close();
					ftp_err++;
					return -1;
				}
				transferred = 0;
				while(transferred < file_size) {
					ret =  putFtp.Write();
					if( ret < 0 ) {
						parent.appendLine("Update Failure. (" + devicename + "," + macaddr + ") putFtp.Write()");
						putFtp.Close();
						ftp_err++;
						return -1;
					}
					transferred += ret;
				}
				putFtp.Close();
				
				// telnet open
				String telnet_user = null;
				String telnet_pass = null;
				String cmd_ret = null;
				Telnet telnet = null;
				try {
					telnet = new Telnet(parent,hostName,telnet_user,telnet_pass);
				} catch (Exception e){
					parent.appendLine("Update Failure. (" + devicename + "," + macaddr + ") telnet connect error");
					e.printStackTrace();
					telnet_err++;
					return -1;
				}
				
				// md5sum check
				try {
					cmd_ret = telnet.sendCommand("cd /root");
					System.out.println("cmd_ret=[" + cmd_ret + "]");
					cmd_ret = telnet.sendCommand("md5sum -c " + storFileName + ".md5sum");
					System.out.println("cmd_ret=[" + cmd_ret + "]");
					cmd_ret = telnet.sendCommand("echo $?");
					System.out.println("cmd_ret=[" + cmd_ret + "]");
					// The check passes only if the reply to "echo $?" is exactly the echoed
					// command, exit status 0 and the prompt. Any other text, including other line
					// endings, counts as a failure and leads to a retry.
					if(cmd_ret.equals("echo $?\r\n0\r\nMAINTENANCE # ")){
						parent.appendLine(storFileName + ".md5sum Check: OK");
						break;
					}
					else{
						parent.appendLine(storFileName + ".md5sum Check: FAILED");
						sum_err++;
					}
				} catch (Exception e) {
					e.printStackTrace();
					parent.appendLine("Update Failure. (" + devicename + "," + macaddr + ") telnet sendCommand error");
					telnet_err++;
					return -1;
				} finally {
					telnet.disconnect();
				}

			}
			// i is CNT_MAX + 1 only when every attempt failed the md5sum check.
			if(i>CNT_MAX){
				ftp_err++;
				return -1;
			}
			// Modem images are fetched back over a new FTP connection and compared byte by byte
			// with the local file.
			if(userName == "root@modemcpu"){
				FileOutputStream os = null;
				//クライアントオブジェクト・インスタンス化
				FTPClient fp=new FTPClient();
				//タイムアウト値設定
				fp.setDefaultTimeout(30000);
				fp.setDataTimeout(30000);
				parent.appendLine("get " + storFileName);
				// The downloaded copy goes to AplFolder/temp, named with the device IP so that
				// parallel devices do not collide.
				getFileName = AplFolder + "temp/" + storFileName + ".get(" + ipaddr + ")";
			
				boolean get_error = false;
				try {
					//サーバ接続
					fp.connect(hostName);
					if(!FTPReply.isPositiveCompletion(fp.getReplyCode())){
						fp.disconnect();
						System.out.println("connection failed");
						ftp_err++;
						return -1;
					}
					fp.setSoTimeout(30000);
					//ログイン処理
					if(fp.login(userName,password)){
						//ログイン成功
						//バイナリモードに設定
						fp.setFileType(FTP.BINARY_FILE_TYPE);
						//パッシブモードに変更
						fp.enterLocalPassiveMode();
						//Get開始
						os = new FileOutputStream(getFileName);
						System.out.println("get start. "+getFileName);
						//Get処理
						fp.retrieveFile(storFileName, os);
						System.out.println("get end. "+getFileName);
						os.close();
						parent.appendLine("get completed. (" + storFileName + ")");
						//ログアウト処理
						fp.logout();
					} else {
						//ログイン失敗
						fp.disconnect();
						System.out.println("login failed");
						ftp_err++;
						return -1;
					}
				} catch (Exception e) {
					get_error = true;
					e.printStackTrace();
				} finally {
					if (os != null) {
						try {
							os.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (fp.isConnected()) {
						try {
							fp.disconnect();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Any exception during the download is reported here, after the stream and
					// connection are closed, as a -1 return.
					if(get_error == true){
						return -1;
					}
				}
				parent.appendLine("file compare. " + storFileName);
				try {
					File file = new File(sendFileName);
					File file2 = new File(getFileName);
					// Each file is read into a buffer of its own length.
					byte[] b1 = new byte[(int) file.length()];
					byte[] b2 = new byte[(int) file2.length()];

					FileInputStream fis1 = new FileInputStream(file);
     					FileInputStream fis2 = new FileInputStream(file2);
					fis1.read(b1);
					fis2.read(b2);

					fis1.close();
					fis2.close();

					boolean ret_b = false;
					// For .bin modem images only the first b1.length bytes of the downloaded copy
					// are compared, so a longer downloaded file still passes. A shorter one
					// throws, and the catch below returns -1.
					if(userName == "root@modemcpu" && sendFileName.substring(sendFileName.length()-4,sendFileName.length()).equals(".bin")){
						System.out.println("put get different size compare");

						ret_b = true;
						for (i = 0; i < b1.length; i++){
							if (b1[i] != b2[i]) {
								ret_b = false;
							}
						}
					}
					else{
						System.out.println("put get same size compare");
						ret_b = Arrays.equals(b1, b2);
					}
					
					System.out.println("Arrays.equals(b1, b2) => "+ ret_b);

					if (ret_b != true) {
						parent.appendLine("put get error. differnt file. (" + storFileName + ")");
						compare_err++;
						return -1;
					}
					else{
						parent.appendLine("put get success. same file. (" + storFileName + ")");
						// The downloaded copy is deleted only when it matches; a mismatched copy
						// stays in temp.
						if(file2.delete()){
							System.out.println("delete success. file = " + file2.getPath());
						}
						else{
							System.out.println("delete fail. file = " + file2.getPath());
						}
					}
				}catch(FileNotFoundException e){
					System.out.println(e);
					return -1;
				}catch(IOException e){
					System.out.println(e);
					return -1;
				}catch(Exception e) {
					System.out.println(e);
					return -1;
				}
			}
			// Recorded only after its upload, checksum or read-back check has passed.
			put_files.add(sendFileName);
		}
		return 0;
	}
	/**
	 * Compares the first num entries as integers and returns the first non-zero difference. For
	 * example, file 1,2,3,4 against device 1,2,3,3 returns 1, which callers treat as an update.
	 */
	private int vercmp(Object[] obj1,Object[] obj2,int num) {
		int ret;
		for(int i=0;i<num ;i++){
			ret = Integer.parseInt((String) obj1[i]) - Integer.parseInt((String) obj2[i]);
			if(ret != 0)
				return ret;
		}
		return 0;
	}
	/**
	 * Builds the cfg for the hub device in two passes: images in hubcpu_bin go to
	 * temp/hubcpu(mac).cfg and images in modem_bin go to temp/modem(mac).cfg. An image is listed
	 * when its file-name version differs from the device's version for that slot. The method then
	 * sets the status and logs a summary according to the search-only and downgrade options.
	 */
	private void AutoCreateCfgFile_hubcpu() {

		String cfgFileName = AplFolder + "temp/hubcpu(" + macaddr.replaceAll(":", "-") + ").cfg";
		String cfgFileName_modem = AplFolder + "temp/modem(" + macaddr.replaceAll(":", "-") + ").cfg";
		String str_progver = "";
		String str_filever = "";

		String update_info = "";

		Object [] obj_progver;
		Object [] obj_filever = new Object[4];

		boolean old_flg = false;
		boolean same_flg = false;

		String path = AplFolder + "hubcpu_bin";
		File dir = new File(path);
		File [] files = dir.listFiles();
		update_info += "hubcpu\n";


		boolean kernel_flg = false;
		boolean rootfs_flg = false;
		boolean fpga_flg = false;
		
		// The FPGA version defaults to a built-in value. If progver[11] is empty and the name is
		// exactly "HUBCPU" (no star), the method returns before writing either cfg.
		String fpga_progver="1650205";
		if(!progver[11].isEmpty())
			fpga_progver = progver[11];
		else if(devicename.equals("HUBCPU")){
			System.out.println("fpga progver not found.");
			return;
		}
		
		System.out.println("progver[11]=" + progver[11]);
		System.out.println("fpga_progver=" + fpga_progver);

		String cfg_hubcpu="";
		// Only the first matching file of each image type in listing order is used; later files of
		// the same type are ignored.
		if(files != null){
			for(int i = 0; i < files.length; i++){

				boolean cfg_flg = false;
				String img_type = "";

				File file = files[i];
		       		String filename = file.getName();
				System.out.println((i+1) + " : " + filename);
				
				// ファイル名の書式解析
				try {
					// For example, "hubcpu_kernel_1_2_3_4.bin" parses to hubcpu, kernel, 1, 2, 3,
					// 4, bin, and the version string becomes "1-2.3.4".
					MessageFormat mf = new MessageFormat("{0}_{1}_{2}_{3}_{4}_{5}.{6}");
					Object[] obj_filename = mf.parse(filename);
					System.arraycopy(obj_filename, 2, obj_filever, 0, 4);
					str_filever = MessageFormat.format("{0}-{1}.{2}.{3}",obj_filever);
					
					String type1 = (String)obj_filename[0];
					String type2 = (String)obj_filename[1];
					String ver1 = (String)obj_filename[2];
					String ext = (String)obj_filename[6];

					// Only names starting with "hubcpu" and ending in "bin" take part; others are
					// skipped without a log line.
					if(!type1.equals("hubcpu") || !ext.equals("bin"))
						continue;
					if(type2.equals("kernel") && !kernel_flg){
						kernel_flg = true;
						img_type = "kernel";
						str_progver = progver[1];
					}
					else if(type2.equals("rootfs") && !rootfs_flg){
						rootfs_flg = true;
						img_type = "rootfs";
						str_progver = progver[2];
					}
					else if(type2.equals("fpga") && ver1.equals(fpga_progver) && !fpga_flg){
						fpga_flg = true;
						img_type = "fpgaconfig1";
						str_progver = progver[4];
					}
					else
						continue;
				} catch(ParseException e) {
					System.out.println(e.toString());
					continue;
				}

				// ファイル名のバージョン番号とプログラムバージョンを比較
				try {
					MessageFormat mf = new MessageFormat("{0}-{1}.{2}.{3}");
					// The device version must also have the form a-b.c.d; if it does not parse,
					// the image is listed as an update marked "[ --- ]".
					obj_progver = mf.parse(str_progver);

					int verup = vercmp(obj_filever, obj_progver, 4);
					if(verup > 0) {
						System.out.println("[" + str_progver + "] -> [" + str_filever + "] : " + img_type + " Update");
						update_info += "[" + str_progver + "] -> [" + str_filever + "] : " + img_type + " Update\n";
						cfg_flg = true;
					}
					else if(verup < 0) {
						System.out.println("[" + str_progver + "] -> [" + str_filever + "] : " + img_type + " Downgrade");
						update_info += "[" + str_progver + "] -> [" + str_filever + "] : " + img_type + " Downgrade\n";
						old_flg = true;
						cfg_flg = true;
					}
					else {
						System.out.println("[" + str_progver + "] -> [" + str_filever + "] : " + img_type + " Same Version");
						update_info += "[" + str_progver + "] -> [" + str_filever + "] : " + img_type + " Same Version\n";
						// An equal version is not written to the cfg; it only feeds the "latest"
						// check.
						same_flg = true;
					}
				}
				catch(ParseException e) {
					System.out.println("[ --- ] -> [" + str_filever + "] : " + img_type + " Update");
					update_info += "[ --- ] -> [" + str_filever + "] : " + img_type + " Update\n";
					cfg_flg = true;
				}
				if(cfg_flg) {
					// Cfg lines use paths relative to AplFolder, which LoadConfigFile later
					// prefixes back.
					cfg_hubcpu += "./hubcpu_bin/" + filename + " " + img_type + "\n";
				}
			}
		}
			
		// The temp folder is created on demand; a write error is only printed, and cfg_file is
		// still set to the path.
		if(!cfg_hubcpu.isEmpty()) {
				
			path = AplFolder + "temp";
			dir = new File(path);
			if(!dir.exists()){
				dir.mkdir();
			}

			try {
				FileWriter filewriter = new FileWriter(cfgFileName);
				filewriter.write(cfg_hubcpu);
				filewriter.close();
			} catch(IOException e){
				System.out.println(e);
			}
			System.out.println("cfg file create : " + cfgFileName);
			cfg_file = cfgFileName;
		}
		
		
		
		
		path = AplFolder + "modem_bin";
		dir = new File(path);
		files = dir.listFiles();
		update_info += "\n";
		update_info += "modem\n";

		boolean mainimg_flg = false;
		boolean dsp1img_flg = false;
		boolean dsp2img_flg = false;
		boolean dsp3img_flg = false;
		boolean fpgaimg_flg = false;

		String cfg_modem="";
		if(files != null){
			for(int i = 0; i < files.length; i++){

				boolean cfg_flg = false;
				String img_type = "";

				File file = files[i];
		       		String filename = file.getName();
				System.out.println((i+1) + " : " + filename);

				// ファイル名の書式解析
				try {
					// Modem names use hyphen and dot separators, e.g. "mainimg-1-2.3.4.sbin" gives
					// mainimg, 1, 2, 3, 4, sbin and the version "1-2.3.4".
					MessageFormat mf = new MessageFormat("{0}-{1}-{2}.{3}.{4}.{5}");
					Object[] obj_filename = mf.parse(filename);
					System.arraycopy(obj_filename, 1, obj_filever, 0, 4);
					str_filever = MessageFormat.format("{0}-{1}.{2}.{3}",obj_filever);
				
					String type1 = (String)obj_filename[0];
					String ext = (String)obj_filename[5];

					if(type1.equals("mainimg") && ext.equals("sbin") && !mainimg_flg){
						mainimg_flg = true;
						img_type = "mainimg.sbin";
						// Modem slots are progver[6] to progver[10], in the order main, dsp1,
						// dsp2, dsp3, fpga.
						str_progver = progver[6];
					}
					else if(type1.equals("dsp1img") && ext.equals("sbin") && !dsp1img_flg){
						dsp1img_flg = true;
						img_type = "dsp1img.sbin";
						str_progver = progver[7];
					}
					else if(type1.equals("dsp2img") && ext.equals("sbin") && !dsp2img_flg){
						dsp2img_flg = true;
						img_type = "dsp2img.sbin";
						str_progver = progver[8];
					}
					else if(type1.equals("dsp3img") && ext.equals("sbin") && !dsp3img_flg){
						dsp3img_flg = true;
						img_type = "dsp3img.sbin";
						str_progver = progver[9];
					}
					else if(type1.equals("fpgaimg") && ext.equals("bin") && !fpgaimg_flg){
						fpgaimg_flg = true;
						img_type = "fpgaimg.bin";
						str_progver = progver[10];
					}
					else
						continue;
				} catch(ParseException e) {
					System.out.println(e.toString());
					continue;
				}

				// ファイル名のバージョン番号とプログラムバージョンを比較
				try {
					MessageFormat mf = new MessageFormat("{0}-{1}.{2}.{3}");
					obj_progver = mf.parse(str_progver);

					int verup = vercmp(obj_filever, obj_progver, 4);
					if(verup > 0) {
						System.out.println("[" + str_progver + "] -> [" + str_filever + "] : " + img_type + " Update");
						update_info += "[" + str_progver + "] -> [" + str_filever + "] : " + img_type + " Update\n";
						cfg_flg = true;
					}
					else if(verup < 0) {
						System.out.println("[" + str_progver + "] -> [" + str_filever + "] : " + img_type + " Downgrade");
						update_info += "[" + str_progver + "] -> [" + str_filever + "] : " + img_type + " Downgrade\n";
						old_flg = true;
						cfg_flg = true;
					}
					else {
						System.out.println("[" + str_progver + "] -> [" + str_filever + "] : " + img_type + " Same Version");
						update_info += "[" + str_progver + "] -> [" + str_filever + "] : " + img_type + " Same Version\n";
						same_flg = true;
					}
				}
				catch(ParseException e) {
					System.out.println("[ --- ] -> [" + str_filever + "] : " + img_type + " Update");
					update_info += "[ --- ] -> [" + str_filever + "] : " + img_type + " Update\n";
					cfg_flg = true;
				}
				if(cfg_flg)
					cfg_modem += "./modem_bin/" + filename + " " + img_type + "\n";
			}
		}
		if(!cfg_modem.isEmpty()) {
			path = AplFolder + "temp";
			dir = new File(path);
			if(!dir.exists()){
				dir.mkdir();
			}

			try {
				FileWriter filewriter = new FileWriter(cfgFileName_modem);
				filewriter.write(cfg_modem);
				filewriter.close();
			} catch(IOException e){
				System.out.println(e);
			}
			System.out.println("cfg file create : " + cfgFileName_modem);
			cfg_file_modem = cfgFileName_modem;
		}

		// EXE_STS_LATEST is set only when nothing is to be sent and at least one image matched the
		// device version. If any downgrade occurred, a cfg is non-empty, so this cannot overlap
		// EXE_STS_DOWN.
		if(cfg_hubcpu.isEmpty() && cfg_modem.isEmpty() && same_flg == true){
			System.out.println("All software is the latest version.");
			parent.exe_sts = FelcomUpdate.EXE_STS_LATEST;
			exe_sts = FelcomUpdate.EXE_STS_LATEST;
		}

		// In a normal run with no downgrade, only the summary is logged. In search-only mode a
		// dialog is shown as well, and a downgrade sets EXE_STS_DOWN when chkDown is unselected,
		// but the cfg files are kept.
		if(old_flg == false && parent.SearchOnlyFlag == false){
			parent.appendLine(update_info);
		}
		else if(parent.SearchOnlyFlag == true){
			parent.appendLine("\nDevice Search - Update Infomation\n" + update_info);
			JOptionPane.showMessageDialog(parent,"Device Search - Update Infomation\n\n" + update_info);

			if(old_flg == true && parent.chkDown.isSelected() == false){
				parent.exe_sts = FelcomUpdate.EXE_STS_DOWN;
				exe_sts = FelcomUpdate.EXE_STS_DOWN;
			}
		}
		else if(parent.chkDown.isSelected() == false){
			System.out.println("Software update detected is older than your current software.");
			parent.exe_sts = FelcomUpdate.EXE_STS_DOWN;
			exe_sts = FelcomUpdate.EXE_STS_DOWN;
			parent.appendLine("\n" + update_info);
			
			File file = new File(cfgFileName);
			file.delete();
			System.out.println("cfg file delete : " + cfgFileName);
			cfg_file = "";
			file = new File(cfgFileName_modem);
			file.delete();
			System.out.println("cfg file delete : " + cfgFileName_modem);
			cfg_file_modem = "";
		}
		else{
			parent.appendLine(update_info);
		}
	}

	/**
	 * Same flow as the hub method for handset_bin, producing temp/handset(mac).cfg with kernel and
	 * rootfs entries only.
	 */
	private void AutoCreateCfgFile_handset() {

		String cfgFileName = AplFolder + "temp/handset(" + macaddr.replaceAll(":", "-") + ").cfg";
		String str_progver = "";
		String str_filever = "";
		
		String update_info = "";

		Object [] obj_progver;
		Object [] obj_filever = new Object[4];

		boolean old_flg = false;
		boolean same_flg = false;

		String path = AplFolder + "handset_bin";
		File dir = new File(path);
		File [] files = dir.listFiles();
		update_info += "handset\n";
		
		boolean kernel_flg = false;
		boolean rootfs_flg = false;

		String cfg_handset="";
		if(files != null){
			for(int i = 0; i < files.length; i++){

				boolean cfg_flg = false;
				String img_type = "";
				
				File file = files[i];
		       		String filename = file.getName();
				System.out.println((i+1) + " : " + filename);

				// ファイル名の書式解析
				try {
					// For example, "handset_kernel_1-2.3.4.bin" gives handset, kernel, 1, 2, 3, 4,
					// bin; the version takes the four parts from index 2.
					MessageFormat mf = new MessageFormat("{0}_{1}_{2}-{3}.{4}.{5}.{6}");
					Object[] obj_filename = mf.parse(filename);
					System.arraycopy(obj_filename, 2, obj_filever, 0, 4);
					str_filever = MessageFormat.format("{0}-{1}.{2}.{3}",obj_filever);

					String type1 = (String)obj_filename[0];
					String type2 = (String)obj_filename[1];
					String ext = (String)obj_filename[6];

					if(!type1.equals("handset"))
						continue;
					if(type2.equals("kernel") && ext.equals("bin") && !kernel_flg){
						kernel_flg = true;
						img_type = "kernel";
						str_progver = progver[1];
					}
					else if(type2.equals("root") && ext.equals("squashfs") && !rootfs_flg){
						rootfs_flg = true;
						img_type = "rootfs";
						str_progver = progver[0];
					}
					else
						continue;
				} catch(ParseException e) {
					System.out.println(e.toString());
					continue;
				}

				// ファイル名のバージョン番号とプログラムバージョンを比較
				try {
					MessageFormat mf = new MessageFormat("{0}-{1}.{2}.{3}");
					obj_progver = mf.parse(str_progver);

					int verup = vercmp(obj_filever, obj_progver, 4);
					if(verup > 0) {
						System.out.println("[" + str_progver + "] -> [" + str_filever + "] : " + img_type + " Update");
						update_info += "[" + str_progver + "] -> [" + str_filever + "] : " + img_type + " Update\n";
						cfg_flg = true;
					}
					else if(verup < 0) {
						System.out.println("[" + str_progver + "] -> [" + str_filever + "] : " + img_type + " Downgrade");
						update_info += "[" + str_progver + "] -> [" + str_filever + "] : " + img_type + " Downgrade\n";
						old_flg = true;
						cfg_flg = true;
					}
					else {
						System.out.println("[" + str_progver + "] -> [" + str_filever + "] : " + img_type + " Same Version");
						update_info += "[" + str_progver + "] -> [" + str_filever + "] : " + img_type + " Same Version\n";
						same_flg = true;
					}
				}
				catch(ParseException e) {
					System.out.println("[ --- ] -> [" + str_filever + "] : " + img_type + " Update");
					update_info += "[ --- ] -> [" + str_filever + "] : " + img_type + " Update\n";
					cfg_flg = true;
				}
				if(cfg_flg)
					cfg_handset += "./handset_bin/" + filename + " " + img_type + "\n";
			}
		}
		if(!cfg_handset.isEmpty()) {
			path = AplFolder + "temp";
			dir = new File(path);
			if(!dir.exists()){
				dir.mkdir();
			}

			try {
				FileWriter filewriter = new FileWriter(cfgFileName);
				filewriter.write(cfg_handset);
				filewriter.close();
			} catch(IOException e){
				System.out.println(e);
			}
			System.out.println("cfg file create : " + cfgFileName);
			cfg_file = cfgFileName;
		}
		if(cfg_handset.isEmpty() && same_flg == true){
			System.out.println("All software is the latest version.");
			parent.exe_sts = FelcomUpdate.EXE_STS_LATEST;
			exe_sts = FelcomUpdate.EXE_STS_LATEST;
		}

		if(old_flg == false && parent.SearchOnlyFlag == false){
			parent.appendLine(update_info);
		}
		else if(parent.SearchOnlyFlag == true){
			parent.appendLine("\nDevice Search - Update Infomation\n" + update_info);
			JOptionPane.showMessageDialog(parent,"Device Search - Update Infomation\n\n" + update_info);
			if(old_flg == true && parent.chkDown.isSelected() == false){
				parent.exe_sts = FelcomUpdate.EXE_STS_DOWN;
				exe_sts = FelcomUpdate.EXE_STS_DOWN;
			}
		}
		else if(parent.chkDown.isSelected() == false){
			System.out.println("Software update detected is older than your current software.");
			parent.exe_sts = FelcomUpdate.EXE_STS_DOWN;
			exe_sts = FelcomUpdate.EXE_STS_DOWN;
			parent.appendLine("\n" + update_info);
			
			File file = new File(cfgFileName);
			file.delete();
			System.out.println("cfg file delete : " + cfgFileName);
			cfg_file = "";
		}
		else{
			parent.appendLine(update_info);
		}
	}

	/**
	 * Same flow for the incoming indicator, with a three-part version compared against softver and
	 * at most one image.bin entry in temp/incoming_indicator(mac).cfg.
	 */
	private void AutoCreateCfgFile_incoming_indicator() {

		String cfgFileName = AplFolder + "temp/incoming_indicator(" + macaddr.replaceAll(":", "-") + ").cfg";

		String str_progver = "";
		String str_filever = "";
		String update_info = "";
		Object [] obj_progver;
		Object [] obj_filever = new Object[3];
		boolean old_flg = false;
		boolean same_flg = false;

		String path = AplFolder + "incoming_indicator_bin";
		File dir = new File(path);
		File [] files = dir.listFiles();
		update_info += "incoming indicator\n";
		boolean image_flg = false;

		String cfg_incoming_indicator="";
		if(files != null){
			for(int i = 0; i < files.length; i++){
				boolean cfg_flg = false;
				String img_type = "";
				File file = files[i];
				String filename = file.getName();
				System.out.println((i+1) + " : " + filename);

				// ファイル名の書式解析
				try {
					// For example, "incind_image_1_2_3.bin" gives incind, image, 1, 2, 3, bin, and
					// the version becomes "1-2.3".
					MessageFormat mf = new MessageFormat("{0}_{1}_{2}_{3}_{4}.{5}");
					Object[] obj_filename = mf.parse(filename);
					System.arraycopy(obj_filename, 2, obj_filever, 0, 3);
					str_filever = MessageFormat.format("{0}-{1}.{2}",obj_filever);
					String type1 = (String)obj_filename[0];
					String type2 = (String)obj_filename[1];
					String ext = (String)obj_filename[5];
					if(type1.equals("incind") && type2.equals("image") && ext.equals("bin") && !image_flg){
						image_flg = true;
						img_type = "image.bin";
						str_progver = softver;
					}
					else
						continue;
				} catch(ParseException e) {
					System.out.println(e.toString());
					continue;
				}

				// ファイル名のバージョン番号とインジケーターバージョンを比較
				try {
					MessageFormat mf = new MessageFormat("{0}-{1}.{2}");
					obj_progver = mf.parse(str_progver);

					int verup = vercmp(obj_filever, obj_progver, 3);
					if(verup > 0) {
						System.out.println("[" + str_progver + "] -> [" + str_filever + "] : " + img_type + " Update");
						update_info += "[" + str_progver + "] -> [" + str_filever + "] : " + img_type + " Update\n";
						cfg_flg = true;
					}
					else if(verup < 0) {
						System.out.println("[" + str_progver + "] -> [" + str_filever + "] : " + img_type + " Downgrade");
						update_info += "[" + str_progver + "] -> [" + str_filever + "] : " + img_type + " Downgrade\n";
						old_flg = true;
						cfg_flg = true;
					}
					else {
						System.out.println("[" + str_progver + "] -> [" + str_filever + "] : " + img_type + " Same Version");
						update_info += "[" + str_progver + "] -> [" + str_filever + "] : " + img_type + " Same Version\n";
						same_flg = true;
					}
				}
				catch(ParseException e) {
					// Unlike the other device types, an unparseable softver drops the image
					// instead of listing it as an update.
					continue;
				}
				if(cfg_flg){
					cfg_incoming_indicator += "./incoming_indicator_bin/" + filename + " " + img_type + "\n";
				}
			}
		}
		if(!cfg_incoming_indicator.isEmpty()) {
			
			path = AplFolder + "temp";
			dir = new File(path);
			if(!dir.exists()){
				dir.mkdir();
			}

			try {
				FileWriter filewriter = new FileWriter(cfgFileName);
				filewriter.write(cfg_incoming_indicator);
				filewriter.close();
			} catch(IOException e){
				System.out.println(e);
			}
			System.out.println("cfg file create : " + cfgFileName);
			cfg_file = cfgFileName;
		}
		if(cfg_incoming_indicator.isEmpty() && same_flg == true){
			System.out.println("All software is the latest version.");
			parent.exe_sts = FelcomUpdate.EXE_STS_LATEST;
			exe_sts = FelcomUpdate.EXE_STS_LATEST;
		}
		if(old_flg == false && parent.SearchOnlyFlag == false){
			parent.appendLine(update_info);
		}
		else if(parent.SearchOnlyFlag == true){
			parent.appendLine("\nDevice Search - Update Infomation\n" + update_info);
			JOptionPane.showMessageDialog(parent,"Device Search - Update Infomation\n\n" + update_info);
			if(old_flg == true && parent.chkDown.isSelected() == false){
				parent.exe_sts = FelcomUpdate.EXE_STS_DOWN;
				exe_sts = FelcomUpdate.EXE_STS_DOWN;
			}
		}
		else if(parent.chkDown.isSelected() == false){
			System.out.println("Software update detected is older than your current software.");
			parent.exe_sts = FelcomUpdate.EXE_STS_DOWN;
			exe_sts = FelcomUpdate.EXE_STS_DOWN;
			parent.appendLine("\n" + update_info);
			
			File file = new File(cfgFileName);
			file.delete();
			System.out.println("cfg file delete : " + cfgFileName);
			cfg_file = "";
		}
		else{
			parent.appendLine(update_info);
		}
	}

	/**
	 * Chooses the builder by device name; both the plain and starred hub and handset names are
	 * accepted here.
	 */
	private void AutoCreateCfgFile() {
		if(devicename.equals("HUBCPU") || devicename.equals("*HUBCPU")){
			AutoCreateCfgFile_hubcpu();
		}
		else if(devicename.equals("HANDSET") || devicename.equals("*HANDSET")){
			AutoCreateCfgFile_handset();
		}
		else if(devicename.equals("INCOMING INDICATOR")){
			AutoCreateCfgFile_incoming_indicator();
		}
		else{
			parent.appendLine("Fail. (Error devicename)(AutoCreateCfgFile)");
		}
	}
	/**
	 * Checks a fixed hub cfg: every fpgaconfig1 or fpgaconfig2 line must name an FPGA image whose
	 * first version field equals the device's FPGA version. It returns false on the first
	 * mismatch, and true otherwise, including for an empty name, a missing file or no FPGA lines.
	 */
	private boolean CheckFpgaProgramVer(String filename){
		if(filename.isEmpty())return true;

		try {

			File file = new File(filename);
			BufferedReader br = new BufferedReader(new FileReader(file));

			String str;
			while((str = br.readLine()) != null)
			{
				if(str.indexOf("#") == 0)continue;
				
				// cfgファイルの書式解析
				try {
					// For example, with progver[11] = "7", the line
					// "./hubcpu_bin/hubcpu_fpga_7_1_0_2.bin fpgaconfig1" gives {1} = "7" and
					// passes. Lines without this shape are skipped.
					MessageFormat mf = new MessageFormat("{0}hubcpu_fpga_{1}_{2}_{3}_{4}.bin {5}");
					Object[] obj_filename = mf.parse(str);

					System.out.println("------------------------------");
					System.out.println(str);
					String str0 = (String)obj_filename[0];
					String str1 = (String)obj_filename[1];
					String str2 = (String)obj_filename[2];
					String str3 = (String)obj_filename[3];
					String str4 = (String)obj_filename[4];
					String str5 = (String)obj_filename[5];
					System.out.println("str0="+str0);
					System.out.println("str1="+str1);
					System.out.println("str2="+str2);
					System.out.println("str3="+str3);
					System.out.println("str4="+str4);
					System.out.println("str5="+str5);
					
					if(str5.equals("fpgaconfig1") || str5.equals("fpgaconfig2")){
						String fpga_progver="1650205";
						if(!progver[11].isEmpty())
							fpga_progver = progver[11];
						System.out.println("progver[11]=" + progver[11]);
						System.out.println("fpga_progver=" + fpga_progver);
						if(!str1.equals(fpga_progver)){
							System.out.println("Error : fpga_progver="+fpga_progver + " cfg file=[" + str + "]");
							br.close();
							return false;
						}
					}
				} 
				catch(ParseException e) {
					continue;
				}
			}
			br.close();
		}
		catch (FileNotFoundException e){
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return true;
	}
	/**
	 * Chooses the cfg files for this device and returns false when there is nothing to send or an
	 * FPGA version mismatch. cfg_file and cfg_file_modem are not cleared first, so paths set by an
	 * earlier call remain.
	 */
	boolean CfgFileInit() {
		String cfgFileName="";
		String cfgFileName_modem = AplFolder + "modem.cfg";
		// With chkCfg selected, the fixed cfg in AplFolder for the device type is used if it
		// exists. modem.cfg is picked up for any device type, though run() reads it only for
		// "*HUBCPU".
		if(parent.chkCfg.isSelected()){
			if(devicename.equals("HUBCPU") || devicename.equals("*HUBCPU"))
				cfgFileName = AplFolder + "hubcpu.cfg";
			else if(devicename.equals("HANDSET") || devicename.equals("*HANDSET"))
				cfgFileName = AplFolder + "handset.cfg";
			else if(devicename.equals("INCOMING INDICATOR"))
				cfgFileName = AplFolder + "incoming_indicator.cfg";
			else{
				parent.appendLine("Fail. (Error devicename)(1)" + devicename);
				return false;
			}

			File file1 = new File(cfgFileName);
			File file2 = new File(cfgFileName_modem);
			boolean exists1 = file1.exists();
			boolean exists2 = file2.exists();

			if(exists1){
				System.out.println("File exists. cfgFileName = " + cfgFileName);
				cfg_file = cfgFileName;
				if(devicename.equals("HUBCPU") || devicename.equals("*HUBCPU")){
					if(CheckFpgaProgramVer(cfgFileName) == false){
						parent.appendLine("fpga program version error. cfgFileName = " + cfgFileName);
						return false;
					}
				}
			}
			else
				System.out.println("No File. cfgFileName = " + cfgFileName);
			if(exists2){
				System.out.println("File exists. cfgFileName_modem = " + cfgFileName_modem);
				cfg_file_modem = cfgFileName_modem;
			}
			else
				System.out.println("No File. cfgFileName_modem = " + cfgFileName_modem);
		}
		else{
			AutoCreateCfgFile();
			// A plain "HUBCPU" with no FPGA version returns true even though no cfg was built; the
			// hub builder skipped its work in that case.
			if(progver[11].isEmpty() && devicename.equals("HUBCPU")) return true;
		}

		// Both paths empty means no cfg exists, or the auto builder found nothing newer or deleted
		// its output after a downgrade.
		if(cfg_file.isEmpty() && cfg_file_modem.isEmpty()){
			System.out.println("No File. (cfg file) " + devicename + " (" + macaddr + ")");
			return false;
		}
		return true;
	}
	
	/**
	 * Runs the whole transfer for one device: login selection, cfg loading, size check,
	 * flashcp.cfg upload, modem images, then main images. Each failure logs and returns, leaving
	 * success_flg false.
	 */
	@Override
	public void run() {
		String hostName = null;
		String userName = null;
		String password = null;
		String sendFileName = null;
		String storFileName = null;

		success_flg = false;

		parent.appendLine(devicename + " (" + macaddr + ")");

		// Each thread adds its own 0 to 100 progress bar to the parent's status panel, labelled
		// with the device name and MAC.
		JProgressBar bar = new JProgressBar(0,100);
		parent.statusPanel.add(bar);
		bar.setStringPainted(true);
		bar.setString(devicename + " (" + macaddr + ")");

		// Only the starred hub and handset names and the indicator name are accepted, each with a
		// fixed FTP login; plain names end the thread here.
		if(devicename.equals("*HUBCPU")){
			userName = "root@hubcpu";
			password = "montavista";
		}
		else if(devicename.equals("*HANDSET")){
			userName = "root";
			password = "montavista";
		}
		else if(devicename.equals("INCOMING INDICATOR")){
			userName = "root";
			password = "Netsilicon";
		}
		else{
			parent.appendLine("Fail. (Error devicename)(2)" + devicename);
			return;
		}
		hostName = ipaddr;

		map_cfg.clear();
		map_cfg_modem.clear();

		LoadConfigFile(cfg_file,map_cfg);
		if(devicename.equals("*HUBCPU"))
			LoadConfigFile(cfg_file_modem,map_cfg_modem);

		// On the first pass the loaded maps are copied into the *_1st fields.
		if(parent.proc_cnt == 1){
			map_cfg_1st = new LinkedHashMap<String, String>(map_cfg);
			map_cfg_modem_1st = new LinkedHashMap<String, String>(map_cfg_modem);
		}

		total_size = 0;
		if(devicename.equals("*HUBCPU"))
			total_size += GetTotalSize(map_cfg_modem);
		total_size += GetTotalSize(map_cfg);
		System.out.println("total_size=" + total_size);
		// Stops when every listed file is missing or empty. This also guarantees a non-zero
		// divisor for the progress bar in PutFiles.
		if(total_size < 1){
			parent.appendLine("Fail. (No Send File) : " + devicename + " (" + macaddr + ")");
			return;
		}

		
		// The device cfg itself is uploaded first as flashcp.cfg for every device except the
		// indicator, and a failure stops before any image is sent.
		if((!devicename.equals("INCOMING INDICATOR")) && !cfg_file.isEmpty()){
			//flashcp.cfgをアップロード
			sendFileName = cfg_file;
			storFileName = "flashcp.cfg";
			if( PutFile(hostName, userName, password, sendFileName, storFileName) < 0){
				ftp_err++;
				return;
			}
		}

		total_transferred = 0;
		// Modem images go first with the modem user name and an empty password; total_transferred
		// is reset once so the bar spans both maps.
		if(devicename.equals("*HUBCPU") && PutFiles(hostName, "root@modemcpu", "", map_cfg_modem, bar) < 0)
			return;
		if(PutFiles(hostName, userName, password, map_cfg, bar) < 0){
			return;
		}
		parent.appendLine("FTP Success. (" + devicename + "," + macaddr + ")");
		// Reached only if every image in both maps was sent and verified.
		exe_sts = FelcomUpdate.EXE_STS_DONE;
		success_flg = true;
	}
	

	/**
	 * Maps the plain and starred forms of a device name to the same label; an unknown name gives
	 * an empty string.
	 */
	public String GetDeviceName() {
		String ret="";
		if(devicename.equals("HUBCPU"))
			ret = "Comm Unit";
		else if(devicename.equals("*HUBCPU"))
			ret = "Comm Unit";
		else if(devicename.equals("HANDSET"))
			ret = "Handset";
		else if(devicename.equals("*HANDSET"))
			ret = "Handset";
		else if(devicename.equals("INCOMING INDICATOR"))
			ret = "Incoming Indicator";
		return ret;
	}
}
