package ru.sytator.mobile.sytator.api;

/**
 * Outcome of a server call handed to the callbacks.
 */
public enum RestState {
    SUCCESS,
    ERROR
}
