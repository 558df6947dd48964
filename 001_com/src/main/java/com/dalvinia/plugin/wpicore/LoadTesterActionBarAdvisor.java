package com.dalvinia.plugin.wpicore;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * The load tester's menus: File → Exit and Window → Preferences.
 */
public class LoadTesterActionBarAdvisor extends ActionBarAdvisor {

	public LoadTesterActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	@Override
	protected void makeActions(IWorkbenchWindow window) {
		_exit = ActionFactory.QUIT.create(window);
		register(_exit);
		_preferences = ActionFactory.PREFERENCES.create(window);
		register(_preferences);
	}

	@Override
	protected void fillMenuBar(IMenuManager menu_bar) {
		MenuManager file = new MenuManager("&File", "file");
		file.add(_exit);
		menu_bar.add(file);
		MenuManager window = new MenuManager("&Window", "window");
		window.add(_preferences);
		menu_bar.add(window);
	}

	private IAction _exit;
	private IAction _preferences;
}
