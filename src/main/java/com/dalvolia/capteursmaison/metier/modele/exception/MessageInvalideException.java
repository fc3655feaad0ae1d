package com.dalvolia.capteursmaison.metier.modele.exception;

/**
 * Levée quand un message reçu (push FCM ou service web) ne peut pas être décodé.
 */
public class MessageInvalideException extends Exception {
    /**
     * Keeps the original decoding error as the cause so it stays in stack traces.
     */
    public MessageInvalideException(String message, Throwable cause) {
        super(message, cause);
    }
}
