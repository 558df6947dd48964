package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HttpTransaction;

import java.nio.ByteBuffer;

/**
 * Writes the messages of a connection: it makes the bytes of a message when the connection is
 * given one ({@link #setMessage(Object, HttpTransaction)}) and hands them to the channel as it
 * can take them.  It holds the messages written for the current transaction (more than one when
 * the transaction was restarted, e.g. behind a proxy's CONNECT or an authentication challenge),
 * so that what actually went across the wire can be captured afterwards.
 *
 * @param <T> the type of the messages
 */
public interface HttpAssembler<T> {
    /**
     * Starts a new transaction on the assembler with its first message.
     * @param message the message to write
     * @param txn the transaction the message belongs to
     */
    void setMessage(T message, HttpTransaction txn);

    /**
     * @return the transaction of the message being written, or null if none was set
     */
    HttpTransaction getTransaction();

    /**
     * @return true while bytes of the message are left to write
     */
    boolean hasOutputPending();

    /**
     * Moves as many bytes of the message as fit into the buffer.
     * @param output the buffer, ready to be put into
     */
    void fillOutputBuffer(ByteBuffer output);

    /**
     * @return the number of messages written for the current transaction
     */
    int countHeldMessages();

    /**
     * @param index the index of a message written for the current transaction
     * @return the message as it was written (a new copy), or null if it can not be made
     */
    T captureWrittenMessage(int index);

    /**
     * @return the index of the message whose response is the transaction's response
     */
    int captureIndexOfBaseMessage();
}
