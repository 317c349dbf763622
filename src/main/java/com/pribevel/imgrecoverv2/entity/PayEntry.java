/*
 * Holds a recovery order's result: a success flag and an error message. Both setters return the
 * object, so a result can be built as a chain.
 */
package com.pribevel.imgrecoverv2.entity;

/**
 * The outcome of a recovery order, posted by PayViewDao.
 */
public class PayEntry {
    private boolean success;
    private String errorMessage;

    public boolean isSuccess() {
        return success;
    }

    public PayEntry setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public PayEntry setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }
}
