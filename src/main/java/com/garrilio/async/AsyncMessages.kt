/*
 * Declares one constant log tag string that is visible only inside this file.
 */
package com.garrilio.async

private const val MessageManage_TAG = "MessagesManager"
