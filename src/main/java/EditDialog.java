/*
 * Builds a modal editor over one text file: the constructor reads the file into a scrollable area
 * before the dialog is shown, and Save and Cancel both end in dispose, Save first overwriting the
 * whole file with the area's text.
 */
import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Modal editor for one cfg file: shows its text; Save writes the edited text back to the file,
 * Cancel closes without saving.
 */
public class EditDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = -2754096418763395311L;
	String filename;

	JTextArea area = new JTextArea();
	JButton btnSave = new JButton("Save");
	JButton btnCancel = new JButton("Cancel");

	public EditDialog(Dialog d, String filename) {
		super(d, filename, true);
		this.filename = filename;

		btnSave.addActionListener(this);
		btnCancel.addActionListener(this);

		btnSave.setActionCommand("Save");
		btnCancel.setActionCommand("Cancel");

		try {
			BufferedReader br = new BufferedReader(new FileReader(filename));
			String str;
			// Each line is re-terminated with \n, so the area always ends in a newline and CRLF
			// line ends come back as LF once saved.
			while((str = br.readLine()) != null)
				area.append(str + "\n");
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Box box = Box.createHorizontalBox();
		box.add(Box.createHorizontalGlue());
		box.add(btnSave);
		box.add(btnCancel);

		add(new JScrollPane(area));
		add(box, BorderLayout.SOUTH);

		setSize(500, 300);
		setLocationRelativeTo(d);
	}

	public void actionPerformed(ActionEvent evt) {
		if(evt.getActionCommand().equals("Save")) {
			System.out.println("Save Button Pushed. (" + filename + ")");
			try {
				FileWriter filewriter = new FileWriter(filename);
				filewriter.write(area.getText());
				filewriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		dispose();
	}
}
