package com.dalvinia.realbrowsers.model.testcase;

import java.io.Serializable;

/**
 * A test case recorded and replayed with a real browser (Chrome, Firefox) rather than
 * as raw HTTP transactions.
 *
 * @see SteppedTestcase
 */
public class BrowserTestcase implements ITestcase, Serializable
{
    private static final long serialVersionUID = 1L;

    public BrowserTestcase(String name)
    {
        _name = name;
    }

    public String getName()
    {
        return _name;
    }

    /**
     * @return false: the browser test case's steps come with the real-browser support, and use no data sources until then
     */
    public boolean hasDataSourceAuthor(Object author)
    {
        return false;
    }

    private String _name;
}
