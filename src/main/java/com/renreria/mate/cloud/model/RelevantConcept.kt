/*
 * Maps concept names to Android string resources, with a lookup from raw strings.
 */
package com.renreria.mate.cloud.model

import com.renreria.mate.R

enum class RelevantConcept(val stringRes: Int) {
    PERSON(R.string.relevant_concept_person),
    ORGANIZATION(R.string.relevant_concept_organization),
    LOCATION(R.string.relevant_concept_location),
    EVENT(R.string.relevant_concept_event),
    TOPIC(R.string.relevant_concept_topic);

    companion object {
        /**
         * Matches enum constant names exactly and case-sensitively, so "person" or any unknown
         * string returns null instead of throwing as valueOf would.
         */
        fun fromString(relevantConcept: String): RelevantConcept? {
            for(relevantValue in values()) {
                if(relevantValue.name == relevantConcept) {
                    return relevantValue
                }
            }
            return null
        }
    }
}
