package com.dalvinia.plugin.wpicore;

import com.webperformance.plugin.wpicore.navigator2.NavigatorView;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The load tester's perspective: the Navigator left of the editor area; the plug-ins add their views to it
 * (org.eclipse.ui.perspectiveExtensions).
 */
public class LoadTesterPerspective implements IPerspectiveFactory {

	public static final String ID = "com.dalvinia.plugin.wpicore.LoadTesterPerspective";

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(true);
		layout.addView(NavigatorView.ID, IPageLayout.LEFT, 0.2f, layout.getEditorArea());
	}
}
