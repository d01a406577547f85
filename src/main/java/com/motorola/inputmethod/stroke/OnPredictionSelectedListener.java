package com.motorola.inputmethod.stroke;

/**
 * Gets prediction events from the view that shows predictions. The index is the prediction's
 * position within that view.
 */
interface OnPredictionSelectedListener {

    /**
     * A notification that a prediction has been selected.
     *
     * @param index the index of the selected prediction within it's container
     * @param choice the text of the selected prediction.
     */
    public void onPredictionSelected(int index, String choice);

    /**
     * A notification that a prediction has been displayed.
     *
     * @param items the number of predictions shown
     */
    public void predictionDispalyed(int items);
}
