package com.aldelix.trainer.server;

/**
 * Windows XP and Windows Server 2003 (Windows NT 5.1 and 5.2).
 */
public class XPSystem extends WindowsSystem
{
}
