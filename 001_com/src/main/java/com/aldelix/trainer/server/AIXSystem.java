package com.aldelix.trainer.server;

/**
 * IBM AIX.
 */
public class AIXSystem extends UnknownOSSystem
{
}
