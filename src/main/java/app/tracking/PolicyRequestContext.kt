/*
 * Groups tenant, employee, API base URL and token as one value.
 */
package app.tracking

data class PolicyRequestContext(
    val tenantId:String,
    val employeeId:String,
    val apiBaseUrl:String,
    val accessToken:String,
)
