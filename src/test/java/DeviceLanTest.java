/*
 * Clicks through the program's Update and Setting dialogs against devices on a test LAN and checks
 * what the dialogs and the main text area show. JUnit gives each test a new instance and temporary
 * folder, so only the devices keep state between tests, and the @Order sequence relies on that:
 * @Order 7 updates every device, so @Order 8 finds the same versions and @Order 10 an older one.
 * Helpers start the program, set its device boxes, and run a search or an update to its end.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs that talk to devices, run on the PC side of stubs/lan.sh against its three stand-ins
 * (the program searches by broadcast, so they run nowhere else). In order: the searches, the rules
 * that send nothing or fail, the update, then what the updated stand-ins answer.
 */
@EnabledIfEnvironmentVariable(named = "FELCOM_LAN", matches = "1")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeviceLanTest {
	/**
	 * Each is the bracketed text printed after a device's name; matching the name plus this text
	 * ties a line to one device.
	 */
	static final String HUB = "(00:80:a1:00:00:01)";
	static final String HANDSET = "(00:80:a1:00:00:02)";
	static final String INCOM = "(00:80:a1:00:00:03)";

	@TempDir
	Path tmp;
	ProgramWindow app;

	@AfterEach
	void close() {
		ProgramWindow.closeAll();
	}

	ProgramWindow start() throws Exception {
		// app is kept within a test, so a test that made its folder first (@Order 6, 10, 11) or
		// restarts after closeAll (@Order 5) keeps its files; sums are rewritten before every
		// launch so the startup check accepts any edited image.
		if(app == null)
			app = new ProgramWindow(tmp);
		app.writeSums();
		return app.start();
	}

	void tick(String... labels) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Every box is set, selected only when named, so tick() with no label clears all
			// three.
			for(String label : new String[] { "Comm Unit", "Handset", "Incoming Indicator" })
				ProgramWindow.button(app.frame, label).setSelected(List.of(labels).contains(label));
		});
	}

	/** Update, then the search that lists the devices in the Update dialog, to its end. */
	UpdateDialog search() throws Exception {
		ProgramWindow.click(ProgramWindow.button(app.frame, "Update"));
		UpdateDialog dlg = ProgramWindow.window(UpdateDialog.class);
		// The re-search button coming back marks the end of the search; the empty invokeAndWait
		// then lets already queued events, such as text the search posted, run before the caller
		// reads.
		ProgramWindow.waitFor(() -> dlg.btnReSearch.isEnabled(), 30);
		SwingUtilities.invokeAndWait(() -> {});
		return dlg;
	}

	/** Update in the Update dialog, then the whole update; returns what it shows, to its end. */
	String update(int seconds) throws Exception {
		return update("\nUpdate result:\n", seconds);
	}

	String update(String end, int seconds) throws Exception {
		// Only text after this point counts, so output of an earlier run in the same window can
		// neither end the wait nor be returned; @Order 10 runs two updates and needs this.
		int from = app.text().length();
		UpdateDialog dlg = search();
		assertTrue(dlg.btnUpdate.isEnabled(), dlg.textPane.getText());
		ProgramWindow.click(dlg.btnUpdate);
		ProgramWindow.waitFor(() -> app.text().indexOf(end, from) >= 0, seconds);
		SwingUtilities.invokeAndWait(() -> {});
		return app.text().substring(from);
	}

	@Test
	@Order(1)
	void searchListsTheDevices() throws Exception {
		start();
		ProgramWindow.click(ProgramWindow.button(app.frame, "Update"));
		UpdateDialog dlg = ProgramWindow.window(UpdateDialog.class);
		assertTrue(dlg.animatedLabel.timer.isRunning());
		ProgramWindow.waitFor(() -> dlg.btnReSearch.isEnabled(), 30);
		SwingUtilities.invokeAndWait(() -> {});
		String list = dlg.textPane.getText();
		assertTrue(list.startsWith("Device:\n\n"), list);
		for(String device : new String[] { "Comm Unit " + HUB, "Handset " + HANDSET, "Incoming Indicator " + INCOM })
			assertTrue(list.contains(device + "\n") && app.text().contains(device + "\n"), list);
		assertTrue(list.contains("Incoming indicator(s) [Ver01.04]"), list);
		assertTrue(dlg.btnUpdate.isEnabled());
		// The elapsed part varies from run to run, so only its shape is matched; the expected
		// total is fixed for the three devices found.
		assertTrue(dlg.timerLabel.getText().matches(" \\d\\d:\\d\\d:\\d\\d\\.\\d / 00:19:00 \\(Expected\\)"), dlg.timerLabel.getText());
		assertFalse(dlg.animatedLabel.timer.isRunning());
	}

	@Test
	@Order(2)
	void reSearchListsTheDevicesAnew() throws Exception {
		start();
		tick("Handset");
		UpdateDialog dlg = search();
		// A re-search opens no modal dialog, so the click runs synchronously and the checks just
		// after see the list cleared and Update disabled before the new search ends.
		SwingUtilities.invokeAndWait(dlg.btnReSearch::doClick);
		assertEquals("Device:\n\n", dlg.textPane.getText());
		assertFalse(dlg.btnUpdate.isEnabled());
		ProgramWindow.waitFor(() -> dlg.btnReSearch.isEnabled(), 30);
		assertEquals("Device:\n\nHandset " + HANDSET + "\n", dlg.textPane.getText());
		assertTrue(dlg.btnUpdate.isEnabled());
	}

	@Test
	@Order(3)
	void cancelClosesTheDialog() throws Exception {
		start();
		ProgramWindow.click(ProgramWindow.button(app.frame, "Update"));
		UpdateDialog dlg = ProgramWindow.window(UpdateDialog.class);
		ProgramWindow.click(dlg.btnCancel);
		ProgramWindow.waitFor(() -> !dlg.isShowing(), 10);
		// The main Update button coming back marks that the cancelled work has ended; reading the
		// clock 300 ms apart then checks that it stopped too.
		ProgramWindow.waitFor(() -> ProgramWindow.button(app.frame, "Update").isEnabled(), 30);
		SwingUtilities.invokeAndWait(() -> {});
		String time = dlg.timerLabel.getText();
		Thread.sleep(300);
		assertEquals(time, dlg.timerLabel.getText());
	}

	@Test
	@Order(4)
	void deviceSearchShowsWhatWouldBeUpdated() throws Exception {
		start();
		ProgramWindow.click(ProgramWindow.button(app.frame, "Setting"));
		SettingDialog setting = ProgramWindow.window(SettingDialog.class);
		ProgramWindow.click(setting.btnSearch);
		List<String> messages = new ArrayList<>();
		// Three such boxes appear one after another; each is closed and waited out before the next
		// is looked for, since message() would otherwise find the same box again.
		for(int i = 0; i < 3; i++) {
			JOptionPane pane = ProgramWindow.message("Device Search - Update Infomation");
			messages.add(pane.getMessage().toString());
			ProgramWindow.click(ProgramWindow.button(pane, "OK"));
			ProgramWindow.waitFor(() -> !pane.isShowing(), 10);
		}
		app.waitForText("Device Search Done.", 30);
		String all = String.join("\n", messages);
		assertTrue(all.contains("[1650201-01.00.00] -> [1650201-01.01.00] : kernel Update"), all);
		assertTrue(all.contains("[1650211-01.00.00] -> [1650211-01.01.00] : mainimg.sbin Update"), all);
		assertTrue(all.contains("[1650231-01.00.00] -> [1650231-01.01.00] : rootfs Update"), all);
		assertTrue(all.contains("[1650220-01.04] -> [1650220-01.05] : image.bin Update"), all);
		// The log must show no _SYS message, which the update sends but a search alone must not.
		assertFalse(app.text().contains("_SYS"), app.text());
		assertTrue(setting.btnSearch.isEnabled());
	}

	@Test
	@Order(5)
	void noBoxOrNoCfgFileFails() throws Exception {
		start();
		tick();
		search();
		app.waitForText("Fail. (Device not selected)\n", 10);
		ProgramWindow.closeAll();

		// The second run reuses the same folder, since app is kept, now without handset.cfg and
		// with cfg ticked.
		Files.delete(tmp.resolve("handset.cfg"));
		start();
		SwingUtilities.invokeAndWait(() -> ProgramWindow.button(app.frame, "cfg").setSelected(true));
		search();
		app.waitForText("No File. (handset.cfg)\n", 10);
	}

	@Test
	@Order(6)
	void wrongMd5sumIsResentAndCounted() throws Exception {
		app = new ProgramWindow(tmp);
		// start() rewrites sums.md5sum over this file too, so the program starts normally and the
		// wrong sum only shows when the uploaded image is checked on the device.
		Files.write(tmp.resolve("handset_bin/handset_kernel_1650230-01.01.00.bin.md5sum"),
				"00000000000000000000000000000000  handset_kernel_1650230-01.01.00.bin\n".getBytes());
		start();
		tick("Handset");
		// three passes, and no summary as nothing went up
		String text = update("Retry Count:2\n", 240);
		assertTrue(text.contains("handset_kernel_1650230-01.01.00.bin.md5sum Check: FAILED"), text);
		assertTrue(text.contains("put handset_kernel_1650230-01.01.00.bin (10)\n"), text);
		assertFalse(text.contains("put handset_kernel_1650230-01.01.00.bin (11)"), text);
		assertTrue(text.contains("[NG] ./handset_bin/handset_kernel_1650230-01.01.00.bin\n"), text);
		assertTrue(text.contains("Update result .not updated\n"), text);
		assertTrue(text.contains("SUM Error:30\n"), text);
	}

	@Test
	@Order(7)
	void updateSendsEveryKindInTurn() throws Exception {
		start();
		String text = update(600);
		// Cut at the summary header so the per-image [OK] lines above it don't match; indexOf
		// gives -1 for a missing device, which fails a comparison, so each device must be present
		// and in the order Handset, Incoming Indicator, Comm Unit.
		String summary = text.substring(text.indexOf("\nUpdate result:\n"));
		int handset = summary.indexOf("[OK] Handset " + HANDSET + "\n");
		int incom = summary.indexOf("[OK] Incoming Indicator " + INCOM + "\n");
		int hub = summary.indexOf("[OK] Comm Unit " + HUB + "\n");
		assertTrue(0 < handset && handset < incom && incom < hub, summary);
		assertFalse(text.contains("[NG]"), text);
		for(String image : new String[] { "hubcpu_bin/hubcpu_kernel_1650201_01_01_00.bin", "hubcpu_bin/hubcpu_rootfs_1650202_01_01_00.bin",
				"hubcpu_bin/hubcpu_fpga_1650205_01_01_00.bin", "modem_bin/mainimg-1650211-01.01.00.sbin", "modem_bin/fpgaimg-1650215-01.01.00.bin",
				"handset_bin/handset_kernel_1650230-01.01.00.bin", "handset_bin/handset_root_1650231-01.01.00.squashfs",
				"incoming_indicator_bin/incind_image_1650220_01_05.bin" })
			assertTrue(text.contains("[OK] ./" + image + "\n"), image);
		assertTrue(text.contains("put get success. same file. (mainimg.sbin)"), text);
		assertTrue(text.contains("Please restore the setting back for normal operation"), text);
	}

	@Test
	@Order(8)
	void sameVersionsAreNotUpdated() throws Exception {
		start();
		// Relies on @Order 7 having left the devices at the folder's versions; with nothing to
		// send the wait is kept short.
		String text = update(120);
		for(String device : new String[] { "Handset " + HANDSET, "Incoming Indicator " + INCOM, "Comm Unit " + HUB })
			assertTrue(text.contains("[OK] " + device + ": .not updated (the same version)\n"), text);
		assertFalse(text.contains("_SYS:MAINTE"), text);
	}

	@Test
	@Order(9)
	void fixedCfgFilesAreSentWithoutComparing() throws Exception {
		start();
		tick("Comm Unit");
		SwingUtilities.invokeAndWait(() -> ProgramWindow.button(app.frame, "cfg").setSelected(true));
		// The devices already hold these versions, yet with cfg ticked the Comm Unit's images are
		// put again and reported updated, so the fixed cfg lists bypass the version compare.
		String text = update(240);
		assertTrue(text.contains("put hubcpu_kernel_1650201_01_01_00.bin (1)\n"), text);
		assertTrue(text.contains("put get success. same file. (fpgaimg.bin)"), text);
		assertTrue(text.contains("[OK] ./modem_bin/mainimg-1650211-01.01.00.sbin\n"), text);
		assertTrue(text.contains("Update result .updated successful\n"), text);
		assertTrue(text.contains("[OK] Comm Unit " + HUB + "\n"), text);
	}

	@Test
	@Order(10)
	void olderImageIsSentOnlyWithDowngrade() throws Exception {
		app = new ProgramWindow(tmp);
		Path dir = tmp.resolve("handset_bin");
		for(String image : dir.toFile().list())
			Files.delete(dir.resolve(image));
		// The image's content is its version text, which the device reads back as its new version
		// once flashed; only this older kernel is left in the folder.
		Files.write(dir.resolve("handset_kernel_1650230-01.00.50.bin"), "1650230-01.00.50".getBytes());
		Files.write(dir.resolve("handset_kernel_1650230-01.00.50.bin.md5sum"),
				"e2f056106f2146c0e83acebcec7bf40e  handset_kernel_1650230-01.00.50.bin\n".getBytes());
		start();
		tick("Handset");
		String text = update(120);
		assertTrue(text.contains("[NG] Handset " + HANDSET + ": .not updated (older version)\n"), text);
		assertFalse(text.contains("put "), text);

		SwingUtilities.invokeAndWait(() -> ProgramWindow.button(app.frame, "downgrade").setSelected(true));
		text = update(240);
		assertTrue(text.contains("[OK] ./handset_bin/handset_kernel_1650230-01.00.50.bin\n"), text);
		assertTrue(text.contains("[OK] Handset " + HANDSET + "\n"), text);
	}

	@Test
	@Order(11)
	void failedModemImageStopsTheCommUnitUpload() throws Exception {
		app = new ProgramWindow(tmp);
		Files.write(tmp.resolve("modem.cfg"), "./modem_bin/dsp1img-1650212-01.01.00.sbin dsp1img.sbin\n".getBytes());
		start();
		tick("Comm Unit");
		SwingUtilities.invokeAndWait(() -> ProgramWindow.button(app.frame, "cfg").setSelected(true));
		String text = update("Retry Count:2\n", 240);
		assertTrue(text.contains("No File: " + tmp + "/./modem_bin/dsp1img-1650212-01.01.00.sbin\n"), text);
		assertFalse(text.contains("put hubcpu_"), text);
		assertFalse(text.contains("_SYS:FLASHCP"), text);
		// With the modem image missing no Comm Unit image is put or flashed, but the reboot
		// message still goes out.
		assertTrue(text.contains("Send _SYS:REBOOT\n"), text);
	}

	/** The fourth stand-in of stubs/lan.sh, a Comm Unit that tells no FPGA program number, joins the LAN. */
	@Test
	@Order(12)
	void commUnitWithNothingToSendInMaintenanceIsNotStarted() throws Exception {
		// Brings the fourth device's link up for this test only; the finally block takes it down
		// again even when an assertion fails.
		plug("up");
		try {
			start();
			tick("Comm Unit");
			String text = update("Fail. (Maintenance Device was not found)\n", 300);
			assertTrue(text.contains("MAINT Search 36\n"), text);
			assertFalse(text.contains("No Send File"), text);
		} finally {
			plug("down");
		}
	}

	static void plug(String state) throws Exception {
		// Runs ip link on the test LAN's interface and requires exit status 0; ip's output goes to
		// the test's own console.
		assertEquals(0, new ProcessBuilder("ip", "link", "set", "port4", state).inheritIO().start().waitFor());
	}
}
