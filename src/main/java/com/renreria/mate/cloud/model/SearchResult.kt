/*
 * One search match: document id, highlight, score and text.
 */
package com.renreria.mate.cloud.model

data class SearchResult(
        val documentId: String,
        val highlight: String,
        val score: Double,
        val text: String
)
