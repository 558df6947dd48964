/*
 * Report footer section rendered from Footer.ftl under the name footer. It is never navigable, and
 * isShownInParent always returns true, whatever setShowInParent has set.
 */
package com.dalvinia.report.builder;

public class FooterSection extends ReportSection
{
    public FooterSection(ReportSection parent)
    {
        super(parent, NAME);
    }
    
    public static final String NAME = "footer";
    
    protected String getTemplateName()
    {
        return "Footer.ftl";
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
