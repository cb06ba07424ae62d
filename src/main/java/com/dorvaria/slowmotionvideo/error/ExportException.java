/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.dorvaria.slowmotionvideo.error;

public class ExportException extends Exception {
    public ExportException(String message) {
        super(message);
    }
}
