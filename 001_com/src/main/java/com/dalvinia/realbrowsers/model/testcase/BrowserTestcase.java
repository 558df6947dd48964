package com.dalvinia.realbrowsers.model.testcase;

import java.io.Serializable;

/**
 * A test case recorded and replayed with a real browser (Chrome, Firefox) rather than
 * as raw HTTP transactions.
 *
 * @see SteppedTestcase
 */
public class BrowserTestcase implements Serializable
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

    private String _name;
}
