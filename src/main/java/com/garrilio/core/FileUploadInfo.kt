/*
 * Describes a file to upload: its name, type, size, path and raw bytes. Setting content updates
 * the size, and setting a path fills the name if it is still empty.
 */
package com.garrilio.core

import android.graphics.drawable.Drawable

class FileUploadInfo()
{
    var name: String = ""
    var size : Int =0
        internal set

    var type: String ="DEFAULT"

    @Transient
    private var icon : Drawable? = null

    @Transient
    var content : ByteArray ?= null
    set (value) {
        field = value
        if (field != null) {
            // Assigning null keeps the previous size.
            size = field!!.size
        }
    }


    var filePath : String?= null
        set(value) {
            field = value
            if(name.isEmpty())
                // For example, "/a/b/photo.jpg" names the file photo.jpg; a null path gives file_
                // plus the current epoch millis.
                name = if(filePath != null )filePath!!.substringAfterLast("/") else "file_${System.currentTimeMillis()}"
        }

    internal var uploadUrl: String? = null

    @Transient
    private var extra: Any? = null

    @JvmName("internal_extra")
    internal fun getExtra(): Any? = extra

    @JvmName("internal_extra")
    internal fun setExtra(extra: Any?) { this.extra = extra }


    override fun toString(): String {
        return "name:$name, size:$size, uploadUrl:$uploadUrl, filePath:$filePath"
    }

    constructor(bytes: ByteArray): this() {
        this.content = bytes
    }
}
