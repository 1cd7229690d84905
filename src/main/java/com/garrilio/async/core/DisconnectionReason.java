/*
 * Lists the string values a disconnection reason can take, as constants in an annotation kept only
 * in source.
 */
package com.garrilio.async.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface DisconnectionReason
{
   final static String Unknown = "Unknown";
   final static String Error= "Error";
   final static String EndpointDisconnected= "EndpointDisconnected";
   final static String UserDisconnected = "UserDisconnected";
}
