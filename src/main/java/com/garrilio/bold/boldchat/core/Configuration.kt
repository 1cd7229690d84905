/*
 * Holds two nullable string maps, brandings and settings, each replaceable after construction.
 */
package com.garrilio.bold.boldchat.core

class Configuration(var brandings: Map<String, String>?, var settings: Map<String, String>?)
