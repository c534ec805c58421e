/*
 * Local store for group and tag sync state: groups and tags can each be updated from a cloud
 * object, added by local id or name, or updated by an id string, always together with a
 * MetadataStatus.
 */
package com.renreria.mate.numbuscloud

import com.renreria.cloud.models.Group
import com.renreria.cloud.models.Tag
import com.renreria.mate.numbuscloud.models.MetadataStatus

interface MetadataStorage {

    fun updateGroup(group: Group, updateStatus: MetadataStatus)
    fun addGroup(localId: String, updateStatus: MetadataStatus)
    fun updateGroup(legacyId: String, updateStatus: MetadataStatus)

    fun updateTag(tag: Tag, updateStatus: MetadataStatus)
    fun addTag(tagName: String, updateStatus: MetadataStatus)
    fun updateTag(syncId: String, updateStatus: MetadataStatus)

}
