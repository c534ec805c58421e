/*
 * Factory the cloud model layer calls to create empty Note, Page, Layer and Stroke objects, each
 * linked to the parent it receives, through their package-private constructors.
 */
package com.renreria.mate.cloud.manager;

import com.renreria.cloud.models.ModelProvider;

public class MateModelProvider implements ModelProvider<Note, Page, Layer, Stroke> {

    @Override
    public Note getDocument() {
        return new Note();
    }

    @Override
    public Page getPage(Note parent) {
        return new Page(parent);
    }

    @Override
    public Layer getLayer(Page parent) {
        return new Layer(parent);
    }

    @Override
    public Stroke getData(Layer parent) {
        return new Stroke(parent);
    }
}
