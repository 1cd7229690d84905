/*
 * Holds a form submission's result, tagged by form type and optionally carrying an NRError;
 * submitMsg reads and writes the inherited data value.
 */
package com.garrilio.core

import com.nanorep.sdkcore.utils.DataStructure
import com.nanorep.sdkcore.utils.NRError

open class FormResults(val formType: String, error: NRError? = null)
    : DataStructure<String>(error = error) {

    var submitMsg: String?
        get() = this.data
        set(value) { this.data = value }
}
