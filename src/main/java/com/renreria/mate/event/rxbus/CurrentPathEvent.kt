/*
 * Live-mode event carrying one path chunk and whether it starts a path.
 */
package com.renreria.mate.event.rxbus

import com.renreria.ink.path.PathChunk

class CurrentPathEvent(val pathChunk: PathChunk, val isPathStart: Boolean) : LiveModeEvent
