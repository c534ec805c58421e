/*
 * Logging hooks whose loge and logi bodies are empty, so every message passed to them is dropped,
 * including those from CloudUtils and the group dump. dumpGroupEntity fetches the node keyed by
 * "__groups__" from a CloudStorage and wraps it in a CloudEntity. It logs the entity's payload,
 * dates, stream, attributes and tags. It then walks the sequence stored under that payload and
 * logs each group node's attributes and tags.
 */
package com.renreria.cloud.utils;

import com.renreria.cloud.core.CloudStorage;
import com.renreria.cloud.models.CloudEntity;
import com.renreria.cloud.models.Node;
import com.renreria.cloud.models.Payload;

import java.util.List;

public class Logger {

    private static final boolean DEBUG = false;

    //stub
    public static void loge(Class clazz, String message) {
    }

    //stub
    public static void logi(Class clazz, String message) {
    }

    /**
     * An instance method, unlike the static loggers, so a Logger object is needed to call it. All
     * output uses CloudStorage as the tag class rather than Logger.
     */
    public void dumpGroupEntity(CloudStorage storage) {
        CloudEntity entity = new CloudEntity(storage.getNode(Payload.createUniqueWithContent("__groups__")));
        final String payload = entity.getPayload().getBase64EncodedData();
        loge(CloudStorage.class, "DUMP___ payload: " + payload);
        final long creationDate = entity.getCreationDate();
        loge(CloudStorage.class, "DUMP___ creationDate: " + creationDate);
        final long lastModifiedDate = entity.getLastModifiedDate();
        loge(CloudStorage.class, "DUMP___ lastModifiedDate: " + lastModifiedDate);
        String stream = entity.getAppStream();
        loge(CloudStorage.class, "DUMP___ stream: " + stream);
        String allAttributes = entity.getNode().getAttributes().toString();
        loge(CloudStorage.class, "DUMP___ allAttributes: " + allAttributes);
        String allTags = entity.getNode().getTags().toString();
        loge(CloudStorage.class, "DUMP___ allTags: " + allTags);
        // The sequence is looked up by the entity's payload, not by the "__groups__" key.
        List<Node> groups = storage.getSequence(entity.getPayload());
        int i = 0;
        // Only a null sequence logs the empty notice; an empty list logs no group lines at all.
        if (groups != null) {
            for (Node n : groups) {
                // Groups are numbered from 0, and the same index marks both the start and end
                // lines of a group.
                loge(CloudStorage.class, "DUMP___ -------Start Group: " + i + "-------");
                String allGroupAttributes = n.getAttributes().toString();
                loge(CloudStorage.class, "DUMP___ allAttributes: " + allGroupAttributes);
                String allGroupTags = n.getTags().toString();
                loge(CloudStorage.class, "DUMP___ allTags: " + allGroupTags);
                loge(CloudStorage.class, "DUMP___ -------End Group: " + i + "-------\n");
                i++;
            }
        } else {
            loge(CloudStorage.class, "DUMP___ -------Group Entity is empty!!!-------");
        }
    }

}
