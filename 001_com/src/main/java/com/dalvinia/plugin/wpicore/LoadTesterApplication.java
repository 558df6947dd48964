package com.dalvinia.plugin.wpicore;

import com.aldelix.util.Debug;
import com.webperformance.wptwebservice.WebServiceHub;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * The load tester's application: starts the local web service hub, then runs the workbench
 * and opens the repository files (.wpt) named on the command line.
 */
public class LoadTesterApplication implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		Display display = PlatformUI.createDisplay();
		try {
			try {
				WebServiceHub.start();
			} catch (Exception e) {
				Debug.log.out("LoadTesterApplication.start() - the web service hub did not start", e);
			}
			int code = PlatformUI.createAndRunWorkbench(display, new LoadTesterWorkbenchAdvisor(args));
			return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			WebServiceHub.shutdown();
			display.dispose();
		}
	}

	@Override
	public void stop() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed()) {
					workbench.close();
				}
			}
		});
	}
}
