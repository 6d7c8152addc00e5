/*
 * A modal Swing dialog that shows device text in a read-only styled pane while a timer label and
 * an animated label run, and offers Update, ReSearch and Cancel buttons. Showing it clears the
 * pane, disables Update and ReSearch, and starts the timer and the animation. Button presses call
 * back into the owning FelcomUpdate. Text comes in through append. Update, Cancel and the window
 * close box each stop the timer.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class UpdateDialog extends JDialog implements ActionListener, WindowListener {

	JButton						btnUpdate;
	JButton						btnReSearch;
	JButton						btnCancel;

	JTextPane					textPane;

	AnimatedLabel				animatedLabel;
	TimerLabel					timerLabel;

	/**
	 * Owner whose appendLine, flags and UpdateProc the dialog drives.
	 */
	FelcomUpdate				parent;

	public UpdateDialog(JFrame f, FelcomUpdate p) {
		super(f, "Update", true);

		parent = p;

		addWindowListener(this);

		animatedLabel = new AnimatedLabel();
		timerLabel = new TimerLabel();

		btnUpdate = new JButton("Update");
		btnReSearch = new JButton("ReSearch");
		btnCancel = new JButton("Cancel");

		btnUpdate.addActionListener(this);
		btnReSearch.addActionListener(this);
		btnCancel.addActionListener(this);

		btnUpdate.setActionCommand("Update");
		btnReSearch.setActionCommand("ReSearch");
		btnCancel.setActionCommand("Cancel");

		textPane = new JTextPane();
		textPane.setEditable(false);
		// Added without a constraint, so the pane takes the BorderLayout center between the north
		// status row and the south button row.
		add(new JScrollPane(textPane));

		Box box1 = Box.createHorizontalBox();
		box1.add(animatedLabel);
		box1.add(timerLabel);
		add(box1, BorderLayout.NORTH);

		Box box2 = Box.createHorizontalBox();
		box2.add(Box.createHorizontalGlue());
		box2.add(btnUpdate);
		box2.add(Box.createHorizontalGlue());
		box2.add(btnReSearch);
		box2.add(Box.createHorizontalGlue());
		box2.add(btnCancel);
		box2.add(Box.createHorizontalGlue());
		add(box2, BorderLayout.SOUTH);

		setSize(570, 450);
		setLocationRelativeTo(this);
	}

	@Override
	public void setVisible(boolean b) {
		// The reset runs before super.setVisible because the dialog is modal, and showing it
		// blocks until it is hidden. Update and ReSearch start disabled on every show.
		if (b) {
			timerLabel.Start();
			animatedLabel.startAnimation();
			btnUpdate.setEnabled(false);
			btnReSearch.setEnabled(false);
			textPane.setText("Device:\n\n");
			parent.appendLine("\nDevice:", true);
		}
		super.setVisible(b);
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		String str = evt.getActionCommand();

		// Update clears the owner's result_all and its two flags before calling UpdateProc(true),
		// then closes. ReSearch calls UpdateProc(true) and leaves the dialog open.
		if (str.equals("Update")) {
			System.out.println("UpdateDialog Update Button Pushed.");
			parent.result_all = "";
			parent.end_msg_flg = false;
			parent.ReadyFlag = false;
			parent.UpdateProc(true);
			timerLabel.Stop();
			dispose();
		} else if (str.equals("ReSearch")) {
			System.out.println("UpdateDialog ReSearch Button Pushed.");
			parent.UpdateProc(true);
		} else if (str.equals("Cancel")) {
			System.out.println("UpdateDialog Cancel Button Pushed.");
			timerLabel.Stop();
			dispose();
		}
	}

	public void append(String str) {
		append(str, Color.black);
	}

	public void append(String str, Color fg) {
		SimpleAttributeSet attr = new SimpleAttributeSet();
		StyleConstants.setForeground(attr, fg);
		Document doc = textPane.getDocument();
		if (doc != null) {
			try {
				// Inserting at the current length keeps text in arrival order, each piece in its
				// own color. A BadLocationException is swallowed, so that piece is silently lost.
				doc.insertString(doc.getLength(), str, attr);
			} catch (BadLocationException error) {
			}
		}
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent e) {
		// Closing from the title bar skips the Cancel handler, so the timer must be stopped here
		// as well.
		timerLabel.Stop();
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

}
