package com.dalvinia.realbrowsers.model.testcase;

import java.io.Serializable;

/**
 * A test case recorded and replayed with a real browser (Chrome, Firefox) rather than
 * as raw HTTP transactions.
 * 
 * The real-browser model itself (steps, replays, logs) comes with the real-browser
 * support; until then a BrowserTestcase is only known by its type.
 */
public class BrowserTestcase implements ITestcase, Serializable
{
    private static final long serialVersionUID = 1L;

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
