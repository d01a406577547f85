package com.motorola.inputmethod.stroke;

/**
 * Called when the user picks a prediction for insertion into the edited text.
 */
interface PredictionContainerCallback {
    /**
     * A notification that a prediction has been selected for insertion into
     * the text edit view.
     *
     * @param index the index of the prediction within its container
     * @param prediction the text string representing the prediction selected
     */
    abstract void onCandidateSelected(int index, CharSequence prediction);
}
