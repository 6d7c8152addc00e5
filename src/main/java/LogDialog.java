/*
 * Builds a log window with a read-only text area in a scroll pane, under an "Auto Scroll" box that
 * starts ticked. The window takes the parent frame's height and sits against the frame's right
 * edge. A HeavyThread fills the text area, and a close request is passed to the FelcomUpdate.
 */
import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LogDialog extends JFrame {
	private static final long serialVersionUID = 6032747099785367641L;

	FelcomUpdate parent;
	LogDialogClosingNotifire notifire;
	JTextArea area;
	JCheckBox check;

	public LogDialog(JFrame f, FelcomUpdate noti) {
		super();
		this.setTitle("Log");
		this.parent = noti;
		// One object is both parent and notifier, so FelcomUpdate implements
		// LogDialogClosingNotifire.
		this.notifire = noti;

		check = new JCheckBox();
		check.setText("Auto Scroll");
		check.setSelected(true);

		area = new JTextArea();
		area.setEditable(false);

		Box box = Box.createHorizontalBox();
		box.add(Box.createHorizontalGlue());
		box.add(check);

		this.add(new JScrollPane(area));
        this.add(box, BorderLayout.NORTH);
        this.setSize(600, f.getHeight());
        Point p = f.getLocation();
        int width = f.getWidth();
        this.setLocation(p.x+width, p.y);

		// The thread starts last because HeavyThread's constructor reads area and check.
		new HeavyThread(this).start();
	}

    /**
     * Without a super call the default close operation never runs, so logDialogClosing alone
     * decides what closing does.
     */
    protected void processWindowEvent(WindowEvent e){
    	switch(e.getID()){
    	case WindowEvent.WINDOW_CLOSING:
    		notifire.logDialogClosing();
    		break;
    	}
    }
}
