package com.renreria.cloud.models;

/**
 * Object build according to Factory design pattern
 *
 * @param <D> D extends CloudDocument
 * @param <P> P extends CloudPage
 * @param <L> L extends CloudLayer
 * @param <S> S extends CloudData
 */
public interface ModelProvider<D extends CloudDocument, P extends CloudPage, L extends CloudLayer, S extends CloudData> {

    /**
     * Each call is expected to create a new node. The parent passed to the later methods becomes
     * the new node's parent.
     */
    D getDocument();

    P getPage(D doc);

    L getLayer(P page);

    S getData(L layer);
}
