/*
 * Helpers for the native bridge: private static callbacks that add tags, attributes, node edits,
 * nodes and payloads to Java collections, and converters that turn Node and Payload lists into
 * arrays of their native handles. The callbacks wrap raw handles in Node, NodeEdit and Payload
 * objects as they add them, and tags arrive as bytes that are decoded to strings.
 */
package com.renreria.cloud.diffsync;

import com.renreria.cloud.models.Node;
import com.renreria.cloud.models.NodeEdit;
import com.renreria.cloud.models.Payload;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class NodeUtils {

    private NodeUtils() {
    }

// region | JNI Callback Methods |

    private static void addTag(Set<String> tags, byte[] tag) {

        // The tag is decoded as UTF-8 before it is added, and a duplicate tag is absorbed by the
        // Set.
        tags.add(convertCStringToJniSafeString(tag));
    }

    private static void addAttrs(Map<String, String> attrs, String key, String value) {

        // A repeated key replaces the earlier value.
        attrs.put(key, value);
    }

    private static void addNodeEdit(List<NodeEdit> sequenceList, long nodeEditHandle) {

        sequenceList.add(new NodeEdit(nodeEditHandle));
    }

    private static void addNode(List<Node> nodesList, long nodeHandle) {

        nodesList.add(new Node(nodeHandle));
    }

    private static void addPayload(List<Payload> payloadList, long payloadHandle) {

        payloadList.add(new Payload(payloadHandle));
    }

    private static String convertCStringToJniSafeString(byte[] cString) {
        try {
            // Every Java platform must support UTF-8, so the catch branch is not reached in
            // practice, and malformed bytes are replaced rather than thrown.
            return new String(cString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return "";
    }

// endregion

// region Conversion

    static long[] getHandlesFromNodes(List<Node> nodeList) {
        // The array is sized from size() and filled through the iterator, so nodes A, B, C give
        // [A's handle, B's handle, C's handle].
        long[] handlesArray = new long[nodeList.size()];
        Iterator<Node> iterator = nodeList.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            handlesArray[index++] = iterator.next().getHandle();
        }
        return handlesArray;
    }

    static long[] getHandlesFromPayloads(List<Payload> payloadList) {
        long[] payloadHandleArray = new long[payloadList.size()];
        Iterator<Payload> iterator = payloadList.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            // This reads the public handle field directly, where getHandlesFromNodes uses
            // getHandle().
            payloadHandleArray[index++] = iterator.next().handle;
        }
        return payloadHandleArray;
    }

// endregion
}
