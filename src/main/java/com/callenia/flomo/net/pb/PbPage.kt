/*
 * One page of list results with paging counts.
 */
package com.callenia.flomo.net.pb

/** 普通列表响应。 */
data class PbPage<T>(
    val items: List<T>,
    val page: Int,
    val perPage: Int,
    val totalItems: Long,
    val totalPages: Int,
) {
    /**
     * Page 3 of 3 gives false.
     */
    val hasMore: Boolean get() = page < totalPages
}
