package com.aldelix.trainer.server;

/**
 * Windows Vista and later (Windows NT 6.0 and later).
 */
public class VistaSystem extends WindowsSystem
{
}
