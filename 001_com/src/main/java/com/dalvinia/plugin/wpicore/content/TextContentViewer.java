package com.dalvinia.plugin.wpicore.content;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows the content of a message as text.
 */
public class TextContentViewer {

	public TextContentViewer(Composite parent) {
		_source_viewer = new SourceViewer(parent, null, SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
		_source_viewer.setDocument(new Document(""));
	}

	public void setText(String text) {
		_source_viewer.setDocument(new Document(text != null ? text : ""));
	}

	public SourceViewer getSourceViewer() {
		return _source_viewer;
	}

	private final SourceViewer _source_viewer;
}
