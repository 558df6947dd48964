package com.aldelix.trainer.recorder;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

/**
 * Classifies HTTP messages by the type of their response.
 */
public final class HttpTypeClassifier {
    private HttpTypeClassifier() {
    }

    /**
     * @param response a response, or null
     * @return its status code; 0 if there is no response
     */
    public static int getResponseType(HttpResponse response) {
        if (response == null) {
            return 0;
        }
        return response.getStatusLine().getStatusCode();
    }

    /**
     * @param txn a transaction
     * @return the status code of its response; 0 if it has none
     */
    public static int getResponseType(HttpTransaction txn) {
        return getResponseType(txn.getResponse());
    }
}
