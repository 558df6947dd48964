package com.dalvinia.report;

/**
 * Listens to the events of the GUI that shows a report.
 */
public interface ReportGuiEventListener
{
}
