package com.pelronor.hybird.md.engine.entity;

/**
 * A result for the page: the id of the page callback and the data handed to it.
 */
public class CallbackInfo {
    public String callbackId;
    public String data;
}
