package com.garrilio.core

import com.nanorep.nanoengine.AccountInfo
import com.nanorep.sdkcore.utils.Event

/**
 * Data object for notifying an account details.
 *
 * @property account provides the account details.
 */
internal class AccountEvent(account: AccountInfo) : Event(Data, account) {
    /**
     * Casts data back, so it relies on data still holding the AccountInfo given to the
     * constructor.
     */
    val account: AccountInfo
        get() = data as AccountInfo
}
