/*
 * Receives the index and text of a prediction the user picked.
 */
package com.motorola.inputmethod.stroke;

interface ExpandablePredictionViewContainerCallback {
    void onPredictionSelected(int buttonIndex, String text);
}
