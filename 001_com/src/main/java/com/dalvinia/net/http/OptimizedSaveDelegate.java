package com.dalvinia.net.http;

import com.dalvinia.trainer.playback.ReplayContext;

/**
 * Decides which response contents a virtual user of a load test saves (in its session log):
 * not every one, as a replay saves them, but those worth reading afterwards: the responses
 * with an error status and those the transaction's extractors or validators read.
 */
public class OptimizedSaveDelegate {
    /**
     * @param user_state the state of the user whose responses are saved
     * @param context the context the user plays in
     */
    public OptimizedSaveDelegate(UserState user_state, ReplayContext context) {
    }

    /**
     * @return true if the content of the response is saved
     */
    public boolean isContentSaved(HttpTransaction txn, HttpResponse response) {
        if (response == null)
            return false;
        return response.getStatusLine().getStatusCode() >= 400 || txn.getExtractors().iterator().hasNext()
                || txn.getValidators().iterator().hasNext();
    }
}
