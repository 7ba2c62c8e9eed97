// Stand-in for the platform's progress bar: while started, each poll of the client fires onProgress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) { listeners.add(listener); }
    public void start() { started = true; }
    public void stop() { started = false; }
    public boolean isStarted() { return started; }
    public void setPercent(int percent) { this.percent = percent; }
    public int getPercent() { return percent; }

    /** The client polling a started bar: the listeners set the progress it shows next. */
    public void poll() {
        if (!started) {
            return;
        }
        ProgressEvent e = new ProgressEvent(this, percent);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        percent = e.getProgress();
    }
}
