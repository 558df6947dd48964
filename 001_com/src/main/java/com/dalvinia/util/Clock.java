package com.dalvinia.util;

/**
 * The clock a time stamp was read from. Times of different clocks can not
 * be compared with each other.
 */
public enum Clock
{
	/**
	 * The processor's high resolution clock, {@link System#nanoTime()}: good
	 * for measuring elapsed times, meaningless as a date.
	 */
	PROCESSOR_TIME
}
