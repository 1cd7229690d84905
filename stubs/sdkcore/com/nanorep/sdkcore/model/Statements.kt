// A replacement of the outside sdkcore model (not the original): only the members this library calls.
package com.nanorep.sdkcore.model

open class Statement(val text: String)

open class ChatStatement(text: String, val scope: StatementScope = StatementScope.UnknownScope) : Statement(text)

enum class StatementScope { BoldScope, NanoBotScope, UnknownScope }
