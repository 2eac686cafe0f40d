/*
 * Requests one history page, passing the page number in the query.
 */
package com.ixviren.driver

fun fetchHistoryPage(
    server: String,
    currentPage: Int,
    token: String
): Pair<Boolean, String> {
    return apiGet(server, "/app/history?page=$currentPage", token)
}
