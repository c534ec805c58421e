/*
 * Runs one or more Renderer instances off the main thread through AsyncTask, then notifies a
 * RenderListener once all have rendered. The renderers are copied into its own list at
 * construction and run in list order.
 */
package com.renreria.mate.rendering;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class AsyncRenderer<T extends Renderer> extends AsyncTask<Void, Void, Void>
{

    private RenderListener listener;

    private List<T> renderers = new ArrayList<>(1);

    public AsyncRenderer(T renderer, RenderListener listener)
    {
        renderers.add(renderer);
        this.listener = listener;
    }

    public AsyncRenderer(List<T> renderers, RenderListener listener)
    {
        this.renderers.addAll(renderers);
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        for (T renderer : renderers)
            renderer.render();

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        // onPostExecute runs on the UI thread, so the listener may update views directly.
        listener.onRenderCompleted();
    }

    public List<T> getRenderers()
    {
        return renderers;
    }
}
