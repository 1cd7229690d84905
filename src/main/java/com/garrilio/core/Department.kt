/*
 * Department record whose fields bind to capitalized JSON names through Gson; language defaults
 * empty.
 */
package com.garrilio.core

import com.google.gson.annotations.SerializedName

class Department(@SerializedName("Name") var name: String, @SerializedName("DepartmentID") var id:String,
                 @SerializedName("Language") var language: String = "")
