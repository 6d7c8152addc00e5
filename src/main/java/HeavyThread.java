/*
 * Follows a growing log file by copying each new line of the file named in
 * FelcomUpdate.logFileName into the LogDialog's text area. It loops forever, sleeping 100 ms
 * whenever no input is ready, and hands each line to the event dispatch thread. Any exception ends
 * the loop and the thread.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import javax.swing.JCheckBox;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

class HeavyThread extends Thread {
    String line;
    JTextArea area;
    JCheckBox check;
    LogDialog dlg;
    char[] cbuf = new char[8192];

    HeavyThread(LogDialog dlg) {
    	this.dlg = dlg;
        this.area = dlg.area;
        this.check = dlg.check;
    }

    public void run() {
        BufferedReader br = null;
        try {
            File inputFile = new File(FelcomUpdate.logFileName);
            FileReader in = new FileReader(inputFile);
            br = new BufferedReader(in);
            while (true) {
                // At end of file ready() is false, so the loop polls every 100 ms for lines
                // appended later.
                if (br.ready()) {
                    line = br.readLine();
                    if (line == null) continue;
                    // The text area is changed on the event dispatch thread.
                    final String text = line + "\n";
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            area.append(text);
                            if (check.isSelected()) {
                                // Moving the caret to the end of the text scrolls to the newest
                                // line, but only while "Auto Scroll" is ticked.
                                area.setCaretPosition(area.getText().length());
                            }
                        }
                    });
                } else {
                    sleep(100);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
