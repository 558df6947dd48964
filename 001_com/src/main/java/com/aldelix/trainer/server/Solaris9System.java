package com.aldelix.trainer.server;

/**
 * Solaris 9 and later (SunOS 5.9 and later).
 */
public class Solaris9System extends SolarisSystem
{
}
