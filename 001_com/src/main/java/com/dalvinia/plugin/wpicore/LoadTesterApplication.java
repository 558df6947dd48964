package com.dalvinia.plugin.wpicore;

import com.aldelix.util.Debug;
import com.webperformance.wptwebservice.WebServiceHub;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.launch.Framework;

/**
 * The load tester's application: starts the local web service hub, then runs the workbench
 * and opens the repository files (.wpt) named on the command line. When the workbench is
 * closed, the framework stops the plug-ins and the VM ends; when the VM is ended (e.g. killed),
 * the workbench closes as if the user closed it, and the plug-ins are stopped before the VM ends.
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
			Thread close_on_exit = new Thread(new Runnable() {
				public void run() {
					LoadTesterApplication.this.stop();
					stopFramework();
				}
			}, "Load Tester Shutdown");
			Runtime.getRuntime().addShutdownHook(close_on_exit);
			int code = PlatformUI.createAndRunWorkbench(display, new LoadTesterWorkbenchAdvisor(args));
			try {
				Runtime.getRuntime().removeShutdownHook(close_on_exit);
				// the user closed the workbench: the launcher (EclipseStarter.main) leaves the framework running
				Thread stop = new Thread(new Runnable() {
					public void run() {
						stopFramework();
					}
				}, "Load Tester Shutdown");
				stop.setDaemon(true);
				stop.start();
			} catch (IllegalStateException e) {
				// the VM is ending: the hook closed the workbench and stops the framework
			}
			return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			WebServiceHub.shutdown();
			display.dispose();
			_ended.countDown();
		}
	}

	/**
	 * Once the application returned, stops the framework and waits, up to a minute, until it
	 * stopped the bundles.
	 */
	private void stopFramework() {
		Bundle system = FrameworkUtil.getBundle(LoadTesterApplication.class).getBundleContext().getBundle(0);
		try {
			_ended.await(30, TimeUnit.SECONDS);
			system.stop();
			if (system instanceof Framework) {
				((Framework) system).waitForStop(60000);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			Debug.log.out("LoadTesterApplication.stopFramework() - unable to stop the plug-ins", e);
		}
	}

	private final CountDownLatch _ended = new CountDownLatch(1);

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
