/*
 * Modal settings dialog with four buttons at fixed positions, each told apart in actionPerformed
 * by its action command. Three buttons open an EditDialog on hubcpu.cfg, modem.cfg or handset.cfg
 * in the parent's AplFolder, or report that the file is missing. The fourth resets the parent's
 * search state and starts UpdateProc in search-only mode.
 */
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class SettingDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = -4049362792018652370L;
	String hubcpu_dir;
	FelcomUpdate parent;

	JButton btnHubcpu = new JButton("hubcpu.cfg");
	JButton btnModem = new JButton("modem.cfg");
	JButton btnHandset = new JButton("handset.cfg");
	JButton btnSearch = new JButton("Device Search");

	public SettingDialog(JFrame f, FelcomUpdate p) {
		super(f, "Setting", true);
		parent = p;

		getContentPane().setLayout(new BorderLayout());

		btnHubcpu.addActionListener(this);
		btnModem.addActionListener(this);
		btnHandset.addActionListener(this);
		btnSearch.addActionListener(this);

		btnHubcpu.setActionCommand("btnHubcpu");
		btnModem.setActionCommand("btnModem");
		btnHandset.setActionCommand("btnHandset");
		btnSearch.setActionCommand("btnSearch");

		// The null layout replaces the BorderLayout set above, so the setBounds calls below fix
		// each button's place.
		getContentPane().setLayout(null);
		getContentPane().add(btnHubcpu);
		getContentPane().add(btnModem);
		getContentPane().add(btnHandset);
		getContentPane().add(btnSearch);

		btnHubcpu.setBounds(20, 10, 110, 22);
		btnModem.setBounds(20, 35, 110, 22);
		btnHandset.setBounds(20, 60, 110, 22);
		btnSearch.setBounds(20, 137, 110, 22);

		setSize(156, 200);
		setResizable(false);
		setLocationRelativeTo(this);
	}

	public void actionPerformed(ActionEvent evt) {
		String command = evt.getActionCommand();
		String AplFolder = parent.AplFolder;
		if(command.equals("btnSearch")) {
			System.out.println("Device Search Button Pushed.");
			// The button is disabled before the search and is not re-enabled in this class.
			btnSearch.setEnabled(false);
			parent.SearchOnlyFlag = true;
			// Result text and flags are cleared before UpdateProc(true) so it starts a fresh
			// search-only run.
			parent.result_all = "";
			parent.end_msg_flg = false;
			parent.ReadyFlag = false;
			parent.UpdateProc(true);
		} else {
			String filename = null;
			if(command.equals("btnHubcpu")) {
				System.out.println("hubcpu.cfg Button Pushed.");
				// AplFolder is joined with no separator, so it must already end with one.
				filename = AplFolder + "hubcpu.cfg";
			} else if(command.equals("btnModem")) {
				System.out.println("modem.cfg Button Pushed.");
				filename = AplFolder + "modem.cfg";
			} else if(command.equals("btnHandset")) {
				System.out.println("handset.cfg Button Pushed.");
				filename = AplFolder + "handset.cfg";
			}
			// Only the four buttons are registered, so every other command sets filename in one
			// branch above.
			File file = new File(filename);
			if ( file.exists() ) {
				EditDialog dlg = new EditDialog(this, filename);
				dlg.setVisible(true);
			} else {
				// The message box is centred on the main frame, not on this dialog.
				JOptionPane.showMessageDialog(parent, "File not found");
				System.out.println("Error: File not found. (" + filename + ")");
			}
		}
	}
}
