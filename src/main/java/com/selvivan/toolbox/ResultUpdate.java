package com.selvivan.toolbox;

/** On the UI thread, shows a structure report while its scan is still the current one. */
public final class ResultUpdate implements Runnable {
    public final LocalToolPanel panel;
    public final int generation;
    public final String text;

    public ResultUpdate(LocalToolPanel panel, int generation, String text) {
        this.panel = panel;
        this.generation = generation;
        this.text = text;
    }

    @Override
    public void run() {
        if (generation == panel.generation) panel.structureText.setText(text);
    }
}
