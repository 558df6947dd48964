package com.aldelix.trainer.recorder;

/**
 * The connection monitor of a recording through the HTTP and HTTPS proxies.
 */
public class HTTPConnectionMonitor implements iConnectionMonitor
{
}
