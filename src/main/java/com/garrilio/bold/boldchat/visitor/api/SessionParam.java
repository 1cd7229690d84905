/*
 * Holds session parameter keys as string constants; several names differ from their values, such
 * as SecuredInfo holding "Secured", so string comparisons must use the value.
 */
package com.garrilio.bold.boldchat.visitor.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface SessionParam
{
   final static String IncludeBranding = "IncludeBrandingValues";
   final static String IncludeLayeredBranding = "IncludeLayeredBrandingValues";
   final static String IncludeChatWindowSettings = "IncludeChatWindowSettings";
   final static String SecuredInfo = "Secured";
   final static String CustomUrl = "CustomUrl";
}
