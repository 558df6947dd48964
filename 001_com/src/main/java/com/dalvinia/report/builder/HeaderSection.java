/*
 * Report header section rendered from Header.ftl under the name header. It is never navigable, and
 * isShownInParent always returns true, whatever setShowInParent has set.
 */
package com.dalvinia.report.builder;

public class HeaderSection extends ReportSection
{
    public HeaderSection(ReportSection parent)
    {
        super(parent, NAME);
    }
    
    public static final String NAME = "header";
    
    protected String getTemplateName()
    {
        return "Header.ftl";
    }

    public boolean isNavigable()
    {
        return false;
    }

    public boolean isShownInParent()
    {
        return true;
    }
}
