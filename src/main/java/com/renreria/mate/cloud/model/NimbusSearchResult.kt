/*
 * One page of search matches plus counters for remaining matches and pages.
 */
package com.renreria.mate.cloud.model

data class NimbusSearchResult(
        val currentPage: Int,
        val matches: List<SearchResult>,
        val matchesLeft: Int,
        val pagesLeft: Int,
        val totalMatches: Int
)
