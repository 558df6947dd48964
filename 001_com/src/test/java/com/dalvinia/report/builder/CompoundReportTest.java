package com.dalvinia.report.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.report.ReportManager;
import com.dalvinia.util.Version;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompoundReportTest
{
	static class SummarySection extends ReportSection
	{
		SummarySection(ReportSection parent)
		{
			super(parent, "Summary");
		}

		protected String getTemplateName()
		{
			return "Summary.ftl";
		}
	}

	static class LoadTestReport extends CompoundReport
	{
		LoadTestReport()
		{
			super("Shop load test");
			setHeaderSection(new HeaderSection(getRootSection()));
			setFooterSection(new FooterSection(getRootSection()));
			_summary = new SummarySection(getRootSection());
			addSection(_summary);
		}

		public ReportSection getDefaultSection()
		{
			return _summary;
		}

		public String getReportKey()
		{
			return "load-test";
		}

		private ReportSection _summary;
	}

	@Test
	void exportRendersThePagesWithHeaderFooterContentsAndIndex(@TempDir Path folder) throws Exception
	{
		SystemProperties.getInstance().setEngineVersion(new Version("7.0.0"));
		LoadTestReport report = new LoadTestReport();

		ReportManager.getInstance().exportReport(report, folder.toFile());

		String summary = Files.readString(folder.resolve("Summary.html"));
		assertTrue(summary.contains("<h1>Shop load test</h1>"), summary);
		assertTrue(summary.contains("<img src=\"logo.png\""), summary);
		assertTrue(summary.contains("<p>All pages completed.</p>"), summary);
		assertTrue(summary.contains("<p>Report produced by the load tester 7.0.0 - https://"), summary);
		assertTrue(Files.isRegularFile(folder.resolve("logo.png")));
		for (String page : new String[] { "Contents.html", "Index.html" })
			assertTrue(Files.readString(folder.resolve(page)).contains("<a href=\"Summary.html\">Summary</a>"), page);
		assertEquals(folder.resolve("Summary.html").toUri(), new File(new java.net.URI(report.getURL())).toURI());
	}

	@Test
	void fileLinkOfAFileOutsideTheReportFolderIsTheNameAlone()
	{
		SystemProperties.getInstance().setEngineVersion(new Version("7.0.0"));
		LoadTestReport report = new LoadTestReport();

		assertEquals("no-such-chart.png", report.getFileLink("no-such-chart.png"));
		assertNull(report.getResourceManager().getResource("no-such-chart.png"));
		assertEquals("logo.png", report.getFileLink("logo.png"));
		assertNotNull(report.getResourceManager().getResource("logo.png"));
	}
}
