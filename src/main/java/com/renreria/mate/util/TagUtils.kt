/*
 * Turns cloud tags into InkspaceTag entries carrying a name and document count, sorted by count
 * and then name, and offers tag comparators and a case-insensitive name check.
 */
package com.renreria.mate.util

import com.renreria.cloud.models.Tag
import com.renreria.mate.model.InkspaceTag
import java.util.Locale
import kotlin.comparisons.compareValues

object TagUtils {
fun toInkspaceTags(tags: Collection<Tag>): List<InkspaceTag> {
    return tags.mapNotNull {
        (it.name?.takeIf { it.isNotEmpty() })?.let { tagName ->
            InkspaceTag(tagName, it.documents!!.size)
        }
    }.sortedWith(inkspaceTagComparator())
}

/**
 * Sorts by tagCount from highest to lowest, then by lowercased name, so (b,3),(A,3),(c,5) sorts as
 * c, A, b.
 */
fun inkspaceTagComparator() = compareBy<InkspaceTag>
{
    it.tagCount
}.reversed().then(Comparator { inkspaceTag1, inkspaceTag2 ->
    inkspaceTag1.tagName.toLowerCase(Locale.getDefault()).compareTo(inkspaceTag2.tagName.toLowerCase(Locale.getDefault()))
})


fun tagComparator() = Comparator<Tag>
{ tag1, tag2 ->
    compareValues(tag1.name?.toLowerCase(Locale.getDefault()), tag2.name?.toLowerCase(Locale.getDefault()))
}

fun containsTagWithName(tags: List<InkspaceTag>, tagName: String) = tags.any { tagName.equals(it.tagName, true) }
}
