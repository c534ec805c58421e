/*
 * Wraps a nullable layer list, so receivers must handle a missing list.
 */
package com.renreria.mate.edit.states

import com.renreria.mate.cloud.manager.Layer

data class LayersEvent(val layers: List<Layer>?)
