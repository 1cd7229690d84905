/*
 * Defines string keys for chat settings as constants; source-only retention means the annotation
 * type itself is dropped at compilation.
 */
package com.garrilio.bold.boldchat.core.def_annotaions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ChatSettingsKeys {
    String EnableFileUpload = "EnableFileTransfer";
    String EnableEmailTranscript = "ShowTranscriptButton";
}
