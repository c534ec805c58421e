/*
 * Groups ink models and their semantic entities under one document id.
 */
package com.renreria.mate.cloud.model

data class NimbusSemanticResult(val documentId: String, val inkModels: List<InkModel>)
