/*
 * Lists the command names the STOMP client uses, as string constants in an annotation kept only in
 * source.
 */
package com.garrilio.async.stompclient.okhttpstompclient.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * With SOURCE retention no reflection sees this annotation at run time, and its string constants
 * are compile-time constants that get inlined where used.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface Command {
   final static String CONNECT = "CONNECT";
   final static String CONNECTED = "CONNECTED";
   final static String DISCONNECT = "DISCONNECT";
   final static String SUBSCRIBE = "SUBSCRIBE";
   final static String SUBSCRIBED = "SUBSCRIBED";
   final static String UNSUBSCRIBE= "UNSUBSCRIBE";
   final static String SEND = "SEND";
   final static String ACK = "ACK";
   final static String NACK= "NACK";
   final static String ERROR= "ERROR";
   final static String MESSAGE= "MESSAGE";
}
