/*
 * Plain JUnit checks, with no Android runner, of the pure conversions. They cover access keys into
 * account and server set, reason strings into UnavailableReason, disconnect codes into
 * EndedReason, error codes into events, form types into submission types, and EndpointConfig's
 * environment prefixing.
 */
package com.garrilio

import com.garrilio.async.core.DisconnectReason
import com.garrilio.bold.boldchat.visitor.api.AccessKey
import com.garrilio.bold.boldchat.visitor.api.EndedReason
import com.garrilio.bold.boldchat.visitor.api.toUnavailableReason
import com.garrilio.core.ErrorEvent
import com.garrilio.core.SubmissionResultsEvent.SubmissionType
import com.garrilio.core.UnavailableReason
import com.garrilio.core.parseErrorCode
import org.junit.Assert.assertEquals
import org.junit.Test

class ParsingTest {

    @Test
    fun accessKeyGivesAccountAndServerSet() {
        // The first colon-separated part becomes the Long account id and the fourth gets a leading
        // dash ("eu" gives "-eu"); an empty fourth part gives null.
        assertEquals(123L to "-eu", AccessKey.parseKey("123:a:b:eu"))
        assertEquals(123L to null, AccessKey.parseKey("123:a::"))
        try {
            // Passes only when NumberFormatException escapes; a successful parse reaches the
            // AssertionError, and any other exception fails the test.
            AccessKey.parseKey("abc:a")
            throw AssertionError("a key without an account number was taken")
        } catch (expected: NumberFormatException) {
        }
    }

    @Test
    fun unavailableReasonsAreMatched() {
        assertEquals(UnavailableReason.NoOperators, "no_operators".toUnavailableReason())
        // The extension matches whatever the case ("no_operators" and "QUEUE_FULL" both match) and
        // maps null to Unknown.
        assertEquals(UnavailableReason.QueueFull, "QUEUE_FULL".toUnavailableReason())
        assertEquals(UnavailableReason.Unknown, null.toUnavailableReason())
        assertEquals(UnavailableReason.answerTimeout, UnavailableReason.getUnavailableReason("answer_timeout"))
        // The companion lookup is expected to differ from the extension: the same "QUEUE_FULL"
        // yields Unknown there.
        assertEquals(UnavailableReason.Unknown, UnavailableReason.getUnavailableReason("QUEUE_FULL"))
    }

    @Test
    fun disconnectionsGiveEndedReasons() {
        // Close code 1000 is told apart by its reason text, "user" for Visitor and "agent" for
        // Operator; 11001 with no reason means Disconnected.
        assertEquals(EndedReason.Visitor, DisconnectReason.create(1000, "user").endedReason())
        assertEquals(EndedReason.Operator, DisconnectReason.create(1000, "agent").endedReason())
        assertEquals(EndedReason.Disconnected, DisconnectReason.create(11001, null).endedReason())
        assertEquals(EndedReason.Unknown, DisconnectReason.create(4000, "canceled").endedReason())
        // An unmapped code still keeps its reason text as the message.
        assertEquals("canceled", DisconnectReason.create(4000, "canceled").message)
    }

    @Test
    fun errorCodesAndFormTypesAreMapped() {
        assertEquals(ErrorEvent.ChatCommunicationError, (-100).parseErrorCode())
        assertEquals(ErrorEvent.TemporaryDisconnection, (-105).parseErrorCode())
        // Besides ErrorEvent values, parseErrorCode can yield a plain string (-106); an unmapped
        // code such as 42 returns the default it is given.
        assertEquals(ErrorEvent.ChatStartError, 503.parseErrorCode())
        assertEquals("form_submission_error", (-106).parseErrorCode())
        assertEquals("other", 42.parseErrorCode("other"))
        assertEquals(SubmissionType.PostChatFormSubmission, SubmissionType.fromFormType("PostChatForm"))
        assertEquals(SubmissionType.UnavailabilityFormSubmission, SubmissionType.fromFormType("UnavailabilityForm"))
        // A pre-chat form has no submission type of its own.
        assertEquals("", SubmissionType.fromFormType("PreChatForm"))
    }

    @Test
    fun endpointConfigPrefixesLaterEnvironments() {
        // The constructor keeps "uat" unprefixed and replaces the blank domain postfix with "com".
        val config = EndpointConfig("uat", " ")
        assertEquals("uat", config.environment)
        assertEquals("com", config.domainPostfix)
        // Only the setter adds the dash ("uat" gives "-uat"); a value that already has one, or has
        // no text, is kept as given.
        config.environment = "uat"
        assertEquals("-uat", config.environment)
        config.environment = "-qa"
        assertEquals("-qa", config.environment)
        config.environment = ""
        assertEquals("", config.environment)
    }
}
