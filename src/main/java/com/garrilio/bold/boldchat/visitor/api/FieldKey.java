/*
 * Defines string keys for visitor form fields as constants. The annotation's retention is
 * source-only, and String literal constants are inlined where they are used, so only the strings
 * reach compiled callers.
 */
package com.garrilio.bold.boldchat.visitor.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface FieldKey {
    String EmailKey = "email";
    String LanguageKey = "language";
    String PhoneKey = "phone";
    String LastNameKey = "last_name";
    String FirstNameKey = "first_name";
    String DepartmentKey = "department";
    String InitialQuestionKey = "initial_question";
    String BodyKey = "body";
    String SubjectKey = "subject";
}
