/*
 * Starts the program in a fresh temporary copy of the app folder for each test and checks what
 * needs no device: the startup checks, the Setting editor and the Log window. Every test ends with
 * all windows disposed; the second test also starts the program twice in one folder.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Start, Setting and Log>>: the jobs that need no device. They start the program, which is only
 * started on the PC side of stubs/lan.sh.
 */
@EnabledIfEnvironmentVariable(named = "FELCOM_LAN", matches = "1")
class FelcomUpdateTest {
	@TempDir
	Path tmp;

	@AfterEach
	void close() {
		ProgramWindow.closeAll();
	}

	@Test
	void startChecksSumsEnablesControlsAndCleansTemp() throws Exception {
		ProgramWindow app = new ProgramWindow(tmp);
		app.writeSums();
		// A leftover file in temp must be gone once the program has started.
		Files.createDirectories(tmp.resolve("temp"));
		Files.write(tmp.resolve("temp/hubcpu(00-80-a1-00-00-01).cfg"), "old".getBytes());
		app.start();

		assertTrue(app.text().startsWith("FelcomUpdate Ver.4.09\n\nPreparation (before Launch this FelcomUpdate)\n"), app.text());
		for(String label : new String[] { "Update", "Setting", "Comm Unit", "Handset", "Incoming Indicator", "downgrade", "cfg" })
			assertTrue(ProgramWindow.button(app.frame, label).isEnabled(), label);
		assertFalse(Files.exists(tmp.resolve("temp/hubcpu(00-80-a1-00-00-01).cfg")));
		// logFileName is static and set during start, so it names the log of the program last
		// started in this JVM.
		assertTrue(Files.readString(Path.of(FelcomUpdate.logFileName)).contains("Check md5sum success."));
		assertTrue(FelcomUpdate.logFileName.startsWith(tmp + "/temp/FelcomUpdate_"));
	}

	@Test
	void startWithWrongOrMissingSumsStaysDisabled() throws Exception {
		ProgramWindow app = new ProgramWindow(tmp);
		app.writeSums();
		// Changing an image after writeSums makes only its sum wrong, so exactly that file must be
		// named and the other handset image must not be.
		Files.write(tmp.resolve("handset_bin/handset_kernel_1650230-01.01.00.bin"), "changed".getBytes());
		app.start();
		assertTrue(app.text().contains("md5sum error: file = [handset_bin/handset_kernel_1650230-01.01.00.bin]\n"), app.text());
		assertFalse(app.text().contains("md5sum error: file = [handset_bin/handset_root"), app.text());
		assertFalse(ProgramWindow.button(app.frame, "Update").isEnabled());
		assertFalse(ProgramWindow.button(app.frame, "Setting").isEnabled());
		ProgramWindow.closeAll();

		// The second start reuses the folder; without sums.md5sum the check fails on reading, with
		// the full path in the message, and the controls stay off.
		Files.delete(tmp.resolve("sums.md5sum"));
		app.start();
		assertTrue(app.text().contains("File read error. file = [" + tmp + "/sums.md5sum]"), app.text());
		assertFalse(ProgramWindow.button(app.frame, "Update").isEnabled());
	}

	@Test
	void settingEditsCfgFilesAndSaves() throws Exception {
		ProgramWindow app = new ProgramWindow(tmp);
		app.writeSums();
		app.start();
		ProgramWindow.click(ProgramWindow.button(app.frame, "Setting"));
		SettingDialog setting = ProgramWindow.window(SettingDialog.class);

		// Save writes the edited text back
		ProgramWindow.click(setting.btnHubcpu);
		EditDialog edit = ProgramWindow.window(EditDialog.class);
		JTextArea area = ProgramWindow.find(edit, JTextArea.class, null);
		// The editor must show the file exactly, which holds for a file with LF line ends and a
		// final newline.
		assertEquals(Files.readString(tmp.resolve("hubcpu.cfg")), area.getText());
		// Text is set on the event thread, as Swing components require.
		SwingUtilities.invokeAndWait(() -> area.setText("./hubcpu_bin/hubcpu_kernel_1650201_01_01_00.bin kernel\n"));
		ProgramWindow.click(ProgramWindow.button(edit, "Save"));
		ProgramWindow.waitFor(() -> !edit.isShowing(), 10);
		assertEquals("./hubcpu_bin/hubcpu_kernel_1650201_01_01_00.bin kernel\n", Files.readString(tmp.resolve("hubcpu.cfg")));

		// Cancel leaves the file as it was
		String handset = Files.readString(tmp.resolve("handset.cfg"));
		ProgramWindow.click(setting.btnHandset);
		EditDialog edit2 = ProgramWindow.window(EditDialog.class);
		JTextArea area2 = ProgramWindow.find(edit2, JTextArea.class, null);
		SwingUtilities.invokeAndWait(() -> area2.setText("changed\n"));
		ProgramWindow.click(ProgramWindow.button(edit2, "Cancel"));
		ProgramWindow.waitFor(() -> !edit2.isShowing(), 10);
		assertEquals(handset, Files.readString(tmp.resolve("handset.cfg")));

		// an absent file
		Files.delete(tmp.resolve("modem.cfg"));
		ProgramWindow.click(setting.btnModem);
		// Only the message box is awaited; if none shows, waitFor fails after 30 s.
		ProgramWindow.message("File not found");
	}

	@Test
	void logWindowFollowsTheLog() throws Exception {
		ProgramWindow app = new ProgramWindow(tmp);
		app.writeSums();
		app.start();
		AbstractButton log = ProgramWindow.button(app.frame, "Log>>");
		ProgramWindow.click(log);
		LogDialog dlg = ProgramWindow.window(LogDialog.class);
		// A line written at startup must be there, so the window shows the log from its start, not
		// only lines written later.
		ProgramWindow.waitFor(() -> dlg.area.getText().contains("ApplicationPath = [" + tmp + "/]"), 10);
		assertEquals("Log<<", log.getText());
		assertTrue(dlg.check.isSelected());

		// Printing to System.out must reach the window, so it follows what is printed after it
		// opened.
		System.out.println("a line written later");
		ProgramWindow.waitFor(() -> dlg.area.getText().contains("a line written later\n"), 10);

		SwingUtilities.invokeAndWait(() -> dlg.dispatchEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSING)));
		assertEquals("Log>>", log.getText());
		assertFalse(dlg.isShowing());

		// Log<< hides it too
		ProgramWindow.click(log);
		LogDialog dlg2 = ProgramWindow.window(LogDialog.class);
		// Hiding opens no modal dialog, so the click can run synchronously and be checked at once.
		SwingUtilities.invokeAndWait(log::doClick);
		assertEquals("Log>>", log.getText());
		assertFalse(dlg2.isShowing());
	}
}
