/*
 * Response callback type that receives a list of departments.
 */
package com.garrilio.bold.boldchat.visitor.api

import com.garrilio.core.Department
import com.nanorep.sdkcore.utils.network.OnResponse

interface DepartmentsResponse : OnResponse<List<Department>>
