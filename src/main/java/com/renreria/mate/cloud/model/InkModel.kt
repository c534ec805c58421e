/*
 * Pairs an ink model id with its list of semantic entities.
 */
package com.renreria.mate.cloud.model

data class InkModel(
        val id: String,
        val semanticEntities: List<SemanticEntity>
)
