import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Test helper: a made application folder (a copy of stubs/app), the program started in it the way
 * main() starts it, and the means to reach its windows.
 */
class ProgramWindow {
	final Path dir;
	JFrame frame;
	JTextArea text;

	ProgramWindow(Path dir) throws IOException {
		this.dir = dir;
		Path app = Paths.get("stubs", "app");
		try(Stream<Path> files = Files.walk(app)) {
			for(Path from : files.collect(Collectors.toList())) {
				Path to = dir.resolve(app.relativize(from).toString());
				if(Files.isDirectory(from))
					Files.createDirectories(to);
				else
					Files.copy(from, to);
			}
		}
	}

	/** Writes sums.md5sum anew over every file of the image folders. */
	void writeSums() throws Exception {
		StringBuilder sums = new StringBuilder();
		try(Stream<Path> files = Files.walk(dir)) {
			for(Path file : files.filter(f -> f.getParent().getFileName().toString().endsWith("_bin")).sorted().collect(Collectors.toList())) {
				byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file));
				StringBuilder hex = new StringBuilder();
				for(byte b : digest)
					hex.append(String.format("%02x", b));
				sums.append(hex).append("  ").append(dir.relativize(file).toString().replace('\\', '/')).append('\n');
			}
		}
		Files.write(dir.resolve("sums.md5sum"), sums.toString().getBytes());
	}

	/** Starts the program as if its jar stood in the folder, and waits for its main window. */
	ProgramWindow start() {
		System.setProperty("java.class.path", dir.resolve("FelcomUpdate.jar").toString());
		List<Frame> before = Arrays.asList(Frame.getFrames());
		FelcomUpdate.main(new String[0]);
		frame = (JFrame)waitFor(() -> Arrays.stream(Frame.getFrames())
				.filter(f -> !before.contains(f) && f.isShowing()).findFirst().orElse(null), 30);
		text = find(frame, JTextArea.class, null);
		return this;
	}

	String text() {
		return text.getText();
	}

	void waitForText(String part, int seconds) {
		waitFor(() -> text().contains(part) ? part : null, seconds);
	}

	static void closeAll() {
		for(Window window : Window.getWindows())
			window.dispose();
	}

	/** The first component of the type under the container, with that label when one is given. */
	static <T extends Component> T find(Container container, Class<T> type, String label) {
		for(Component c : container.getComponents()) {
			if(type.isInstance(c) && (label == null || (c instanceof AbstractButton && label.equals(((AbstractButton)c).getText()))))
				return type.cast(c);
			if(c instanceof Container) {
				T found = find((Container)c, type, label);
				if(found != null)
					return found;
			}
		}
		return null;
	}

	static AbstractButton button(Container container, String label) {
		return find(container, AbstractButton.class, label);
	}

	/** Clicks later on the event thread, as a modal dialog that the click opens blocks there. */
	static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	static <T extends Window> T window(Class<T> type) {
		return waitFor(() -> Arrays.stream(Window.getWindows())
				.filter(w -> type.isInstance(w) && w.isShowing()).map(type::cast).findFirst().orElse(null), 30);
	}

	/** The message box showing a message that begins with the text. */
	static JOptionPane message(String begin) {
		return waitFor(() -> Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof JDialog && w.isShowing())
				.map(w -> find((JDialog)w, JOptionPane.class, null))
				.filter(p -> p != null && String.valueOf(p.getMessage()).startsWith(begin))
				.findFirst().orElse(null), 30);
	}

	static <T> T waitFor(Supplier<T> found, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while(System.currentTimeMillis() < end) {
			T t = found.get();
			if(t != null && !Boolean.FALSE.equals(t))
				return t;
			try {
				Thread.sleep(100);
			} catch(InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("not seen in " + seconds + " s");
	}
}
