/*
 * Turns an asynchronous language change into a blocking call: change stores the requested
 * language, resets a two-count latch, runs the supplied action and waits. A field change and a
 * matching language confirmation each release one count; a mismatch or failure sets an error and
 * releases both. The callback then gets a result built from this shared state.
 */
package com.garrilio.bold.boldchat.core

import com.garrilio.bold.boldchat.visitor.api.FormField
import com.garrilio.bold.boldchat.visitor.api.FormFieldChangeListener
import com.garrilio.bold.boldchat.visitor.api.LanguageChangeListener
import com.nanorep.sdkcore.utils.NRError
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal class LanguageChangeResultListener(var formData: FormData?,
                                            val callback:(LanguageChangeResult)->Unit) :
        FormFieldChangeListener, LanguageChangeListener {

    companion object {
        /**
         * Wait limit in milliseconds, so 40 seconds before change reports a timeout error.
         */
        private const val WaitCompletionTimeout: Long = 40000
    }

    /**
     * One count for the field change and one for the language confirmation; replaced on each
     * change call.
     */
    private var latch = CountDownLatch(2)
    private var changedField: FormField? = null
    private var error: NRError? = null
    private var changeLanguage: String? = null

    override fun onFormFieldChange(change: FormField?) {
        changedField = change
        latch.countDown()
    }

    override fun onLanguageChange(language: String?) {
        // Any language other than the requested one counts as a failure, and the reported language
        // is kept.
        if (changeLanguage != language) {
            languageChangeFailure("not_found_error", language)
        } else {
            latch.countDown()
        }
    }

    override fun onLanguageChangeFailed(message: String?) {
        languageChangeFailure(message)
    }

    // Releases both latch counts so a waiting change call ends right away
    private fun languageChangeFailure(message: String?, language: String? = null) {
        changeLanguage = language
        error = NRError("language_change_error", message?:"exception_error")
        latch.countDown()
        latch.countDown()
    }

    fun change(language: String, currLanguage:String?, exec: (LanguageChangeResultListener) -> Unit):LanguageChangeResultListener {
        this.changeLanguage = language
        latch = CountDownLatch(2)
        exec(this)

        // Returns false if counts remain at the timeout; a result is still delivered.
        if (!latch.await(WaitCompletionTimeout, TimeUnit.MILLISECONDS)) {
            error = NRError("language_change_error","timeout_error")
        }
        // Language falls back from the kept one, to the current one, to empty; the form goes out,
        // updated with the changed field, only when no error is set.
        callback(LanguageChangeResult(changeLanguage?:currLanguage?:"",
                formData?.takeIf { error == null }?.apply { changedField?.let { this.updateField(it) } },
                error))
        return this
    }
}
