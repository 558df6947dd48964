package com.dalvinia.net.http.naming;

import com.dalvinia.net.http.HttpTransaction;

/**
 * Works out the title under which a transaction is shown.
 */
public interface HttpTitleExtractor {
    /**
     * Returns the title of a transaction.
     *
     * @param txn the transaction
     * @param is_web_page whether the transaction is the main transaction of a web page
     * @return the title
     */
    String extractTitle(HttpTransaction txn, boolean is_web_page);
}
