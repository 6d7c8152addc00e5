import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * Busy sign beside the TimerLabel: it turns while a search or an update runs and stands still
 * when stopped.
 */
class AnimatedLabel extends JLabel implements ActionListener {
	private static final long serialVersionUID = 3829107334558120316L;
	private static final String[] frames = { " | ", " / ", " - ", " \\ " };
	int frame = 0;
	Timer timer = new Timer(100, this);

	public AnimatedLabel(){
		setText(frames[0]);
	}

	public void startAnimation(){
		timer.start();
	}

	public void stopAnimation(){
		timer.stop();
	}

	public void actionPerformed(ActionEvent e){
		frame = (frame + 1) % frames.length;
		setText(frames[frame]);
	}
}
