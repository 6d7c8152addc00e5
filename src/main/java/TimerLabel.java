/*
 * Label showing time elapsed since Start, refreshed every 100 ms by a java.util.Timer. After it
 * comes an expected total held in seconds, or dashes while that total is -1. Stop cancels the
 * timer, and each Start makes a new one with a new start time.
 */
import java.util.Formatter;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JLabel;

class TimerLabel extends JLabel {
	private static final long serialVersionUID = -6137790126668419084L;
	long start;
	Timer timer;
	/**
	 * -1 means no expected time; it shows as "--:--:--".
	 */
	long expected_time = -1;

	class TimerLabelTask extends TimerTask {
		public void run() {
			// Runs on the Timer's own thread every 100 ms, starting at once.
			setTimer();
		}
	}

	public TimerLabel(){
	}

	public void Start(){
		start = System.currentTimeMillis();
		timer = new Timer();
		timer.schedule(new TimerLabelTask(),0,100);
	}
	public void Stop(){
		timer.cancel();
	}

	public void setTimer() {
		long d = System.currentTimeMillis() - start;
		// For 3723456 ms: h = 1, leaving 123456; m = 2, leaving 3456; s = 3, leaving 456, which
		// becomes tenths 4, so " 01:02:03.4".
		int h = (int)(d/(1 * 60 * 60 * 1000));
		d -= h * (1 * 60 * 60 * 1000);
		int m = (int)(d/(1 * 60 * 1000));
		d -= m * (1 * 60 * 1000);
		int s = (int)(d/(1 * 1000));
		d -= s * (1 * 1000);
		d = d/100;
		String timer_str = String.format(" %02d:%02d:%02d.%d", h, m, s, d);
		String text = " / --:--:-- (Expected)";
		if(expected_time != -1) {
			// The expected time is whole seconds: 3725 gives 01:02:05.
			h = (int)(expected_time / 3600);
			m = (int)((expected_time % 3600) / 60);
			s = (int)(expected_time % 60);
			text = String.format(" / %02d:%02d:%02d (Expected)", h, m, s);
		}
		this.setText(timer_str + text);
	}

	public void AddExpectedTime(long sec) {
		// Starting from -1, the first call sets the total instead of adding, so 30 gives 30, not
		// 29.
		if(expected_time == -1) {
			expected_time = sec;
		} else {
			expected_time += sec;
		}
	}

	public void SetExpectedTime(long sec) {
		expected_time = sec;
	}

	public long GetExpectedTime() {
		return(expected_time);
	}


	/**
	 * Same split as setTimer, returned as text instead of shown on the label.
	 */
	public String GetIntervalTime() {
		long d = System.currentTimeMillis() - start;
		int h = (int)(d/(1 * 60 * 60 * 1000));
		d -= h * (1 * 60 * 60 * 1000);
		int m = (int)(d/(1 * 60 * 1000));
		d -= m * (1 * 60 * 1000);
		int s = (int)(d/(1 * 1000));
		d -= s * (1 * 1000);
		d = d/100;
		Formatter formatter = new Formatter();
		formatter.format(" %02d:%02d:%02d.%d", h, m, s, d);
		String str = formatter.toString();
		formatter.close();
		return(str);
	}
}
