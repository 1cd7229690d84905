/*
 * Profile of the chatting user, identified by userId with optional contact details.
 */
package com.garrilio.async.core

class UserInfo(val userId: String) {
    var firstName: String? = null
    var lastName: String? = null
    var countryAbbrev: String? = null
    var phoneNumber: String? = null
    var profilePic: String? = null
    var email: String? = null

    /**
     * Prints only userId and firstName, leaving the other fields out of the string.
     */
    override fun toString(): String {
        return "UserInfo: [userId:$userId],[firstName:$firstName]"
    }

    /**
     * Equal only when the id and all six optional fields match.
     */
    override fun equals(other: Any?): Boolean {
        val otherUserInfo = other as? UserInfo
        return otherUserInfo != null
                && this.userId == otherUserInfo.userId
                && this.firstName == otherUserInfo.firstName
                && this.lastName == otherUserInfo.lastName
                && this.countryAbbrev == otherUserInfo.countryAbbrev
                && this.phoneNumber == otherUserInfo.phoneNumber
                && this.profilePic == otherUserInfo.profilePic
                && this.email == otherUserInfo.email
    }

    /**
     * Hashes on userId alone, which stays consistent with equals since equal objects share an id.
     */
    override fun hashCode(): Int {
        return userId.hashCode()
    }

}
