import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JProgressBar;

/**
 * Shows the "progress" of the SwingWorker it listens to on a progress bar.
 */
class ProgressListener implements PropertyChangeListener {
	private final JProgressBar bar;

	public ProgressListener(JProgressBar bar){
		this.bar = bar;
	}

	public void propertyChange(PropertyChangeEvent evt){
		if(evt.getPropertyName().equals("progress")){
			bar.setIndeterminate(false);
			bar.setValue((Integer)evt.getNewValue());
		}
	}
}
