package com.dalvinia.plugin.wpicore.view.selection;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.Viewer;

/**
 * Refreshes the viewers of the test cases after their model changed: each viewer that shows
 * test case elements registers itself here while it is open.
 */
public class RefreshManager {

	public static synchronized RefreshManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new RefreshManager();
		}
		return INSTANCE;
	}

	public synchronized void addViewer(Viewer viewer) {
		_viewers.add(viewer);
	}

	public synchronized void removeViewer(Viewer viewer) {
		_viewers.remove(viewer);
	}

	/**
	 * Refreshes every open viewer now. Call on the UI thread.
	 */
	public void refreshNow() {
		List<Viewer> viewers;
		synchronized (this) {
			viewers = new ArrayList<Viewer>(_viewers);
		}
		for (Viewer viewer : viewers) {
			if (viewer.getControl() != null && !viewer.getControl().isDisposed()) {
				viewer.refresh();
			}
		}
	}

	private static RefreshManager INSTANCE = null;

	private final List<Viewer> _viewers = new ArrayList<Viewer>();
}
