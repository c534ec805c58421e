/*
 * Wraps a given Node as a CloudNode with a null parent, attaching it through setNode.
 */
package com.renreria.cloud.models

class CloudEntity(node: Node) : CloudNode<CloudNode<*, *>?, CloudNode<*, *>?>(
    null, "entity"
) {
    init {
        setNode(node)
    }
}
