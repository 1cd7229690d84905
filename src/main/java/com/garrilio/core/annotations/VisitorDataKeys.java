/*
 * Visitor data keys as string constants. Several values are the same strings as those in FieldKey,
 * so either set produces identical keys.
 */
package com.garrilio.core.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import kotlin.ReplaceWith;

/**
 * kotlin.Deprecated gives Kotlin callers a warning and a replacement hint; the Java compiler does
 * not treat it as java.lang.Deprecated.
 */
@kotlin.Deprecated(
		message = "Was replace with SessionInfoKeys",
		replaceWith = @ReplaceWith(expression = "SessionInfoKeys", imports = "com.nanorep.nanoengine.model.conversation")
)
@Retention(RetentionPolicy.SOURCE)
public @interface VisitorDataKeys {
	String Department = "department";
	String Language = "language";
	String FirstName = "first_name";
	String LastName = "last_name";
	String Name = "name";
	String Phone = "phone";
	String Email = "email";
	String InitialQuestion = "initial_question";
	String Reference = "reference";
	String Information = "information";
	String Overall = "overall";
	String Knowledge = "knowledge";
	String Responsiveness = "responsiveness";
	String Professionalism = "professionalism";
	String Comments = "comments";
	/**
	 * These last two values are camelCase, unlike the snake_case values above, so callers must
	 * match them exactly.
	 */
	String countryAbbrev = "countryAbbrev";
	String profilePic = "profilePic";
}
