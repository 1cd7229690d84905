/*
 * Names of form kinds as string constants, each value spelled exactly like its constant name.
 */
package com.garrilio.core.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface FormType {
    String PreChatForm = "PreChatForm";
    String PostChatForm = "PostChatForm";
    String UnavailabilityForm = "UnavailabilityForm";
    String EmailForm = "EmailForm";
}
