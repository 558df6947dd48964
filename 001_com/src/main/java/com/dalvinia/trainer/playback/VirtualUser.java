package com.dalvinia.trainer.playback;

/**
 * A simulated user that replays an HTTP test case: it sends the requests of the test case
 * with the values its datasources give and processes the responses with the extractors and
 * post-processors of each transaction.
 */
public class VirtualUser {
}
