// A replacement of the outside nanoengine account type (not the original): the library only passes it on.
package com.nanorep.nanoengine

open class AccountInfo
