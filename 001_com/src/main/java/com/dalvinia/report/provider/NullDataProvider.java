package com.dalvinia.report.provider;

import java.util.Map;

/**
 * The provider at the top of a hierarchy: it has no data.
 */
public class NullDataProvider implements ReportDataProvider
{
    public void addData(Map<String, Object> model)
    {
    }
}
