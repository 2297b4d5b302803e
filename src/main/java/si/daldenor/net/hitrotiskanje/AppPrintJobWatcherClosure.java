/*
 * Listens to a print job and turns any terminal event (cancelled, completed, failed or no more
 * events) into one signal. Under the watcher's monitor it sets the watcher's done flag and calls
 * notify, which wakes a thread waiting on that watcher.
 */
package si.daldenor.net.hitrotiskanje;

import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;

/**
 * Javi PrintJobWatcher-ju, ko je tiskalni posel končan.
 */
public class AppPrintJobWatcherClosure extends PrintJobAdapter {
	
	private final App.PrintJobWatcher watcher;
	
	public AppPrintJobWatcherClosure(App.PrintJobWatcher watcher) {
		this.watcher = watcher;
	}

	@Override
	public void printJobCanceled(PrintJobEvent pje) {
		koncano();
	}

	@Override
	public void printJobCompleted(PrintJobEvent pje) {
		koncano();
	}

	@Override
	public void printJobFailed(PrintJobEvent pje) {
		koncano();
	}

	@Override
	public void printJobNoMoreEvents(PrintJobEvent pje) {
		koncano();
	}

	private void koncano() {
		synchronized (watcher) {
			watcher.done = true;
			watcher.notify();
		}
	}
}
