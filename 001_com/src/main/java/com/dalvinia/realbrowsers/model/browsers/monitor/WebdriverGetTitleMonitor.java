/*
 * Watches a browser on its own thread by asking its WebDriver for the page title at a configured
 * interval, and reports the browser as closed when that call fails for a reason other than an open
 * alert. The constructor stores the browser and starts the thread at once, so polling may begin
 * before construction returns. closingInternally and cancel both interrupt the thread, and an
 * interrupt ends the loop at the next sleep. If the driver cannot be obtained, monitoring stops
 * without notifying.
 */
package com.dalvinia.realbrowsers.model.browsers.monitor;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.ChromeBrowserInstance;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;

import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;

public class WebdriverGetTitleMonitor extends BrowserInstanceCloseMonitor implements Runnable
{
    public WebdriverGetTitleMonitor(BrowserInstance browser)
    {
        _browser = browser;
        
        start();
    }
    
    public void start()
    {
        _thread = new Thread(this);
        _thread.start();
    }
    
    @Override
    public void closingInternally()
    {
        // Stops the polling thread before the inherited close handling runs.
        _thread.interrupt();
        
        super.closingInternally();
    }
    
    public void cancel()
    {
        _thread.interrupt();
    }
    
    @Override
    public void run()
    {
        // Read once when the thread starts, so a later change to the property does not affect a
        // running monitor.
        long poll_interval = SystemProperties.getInstance().getRBBrowserMonitorPollInterval().toMilliSeconds();
     
        while (true)
        {
            WebDriver driver;
            
            try
            {
                driver = _browser.getDriver();
            }
            catch (TestcaseFailure e)
            {
                Debug.log.out("RBRecorderBrowserCloseMonitor.run() - unable to monitor the browser", e);
                return;
            }
            
            // The title itself is ignored; the call only probes whether the driver still answers.
            // An UnhandledAlertException means a dialog is open, so the browser counts as alive.
            try
            {
                driver.getTitle();
            }
            catch (UnhandledAlertException alert_e) {}
            catch (Exception e)
            {
                boolean keep_going = false;
                
                // On Chrome, an error whose message contains 'click' of null does not count as a
                // closed browser, and polling continues.
                if (_browser instanceof ChromeBrowserInstance && e.getMessage().contains("'click' of null"))
                {
                    keep_going = true;
                }
                
                if (!keep_going)
                {
                    // Passes true to the inherited notify(boolean) and ends the thread, so a close
                    // is reported at most once.
                    notify(true);
                    return;
                }
            }
            
            try
            {
                Thread.sleep(poll_interval);
            }
            catch (InterruptedException e)
            {
                // Reached when cancel or closingInternally interrupts the thread, including an
                // interrupt set earlier that makes the next sleep throw at once.
                return;
            }
        }
    }
    
    private BrowserInstance _browser;
    private Thread _thread;
}
