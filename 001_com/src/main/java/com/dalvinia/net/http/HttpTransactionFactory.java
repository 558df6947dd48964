package com.dalvinia.net.http;

/**
 * Fills in the parts of transactions taken from the network.
 */
public final class HttpTransactionFactory {
    private HttpTransactionFactory() {
    }

    /**
     * Records the request's size and the time it took to send, now that it has been sent.
     *
     * @param txn the transaction whose request has been sent
     * @param request_start_time_ns when the request started to be sent, from {@link System#nanoTime()}
     */
    public static void setRequestMetrics(HttpTransaction txn, long request_start_time_ns) {
        HttpTransactionMetrics metrics = txn.getMetrics();
        metrics.setRequestDuration((System.nanoTime() - request_start_time_ns) / 1000000L);
        if (txn.getRequest() != null) {
            metrics.setRequestSize(txn.getRequest().getLength());
        }
    }
}
