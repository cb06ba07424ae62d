/*
 * Checked exception built from a message alone; its constructor sets no cause.
 */
package com.dorvaria.slowmotionvideo.error;

public class ProcessingException extends Exception {
    public ProcessingException(String message) {
        super(message);
    }
}
