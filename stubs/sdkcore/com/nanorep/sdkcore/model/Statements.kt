// A replacement of the outside sdkcore model (not the original): only the members this library calls.
package com.nanorep.sdkcore.model

open class Statement(text: String)

open class ChatStatement(text: String) : Statement(text)

enum class StatementScope { BoldScope, NanoBotScope, UnknownScope }
