/*
 * Hosts a prediction list and an arrow button that toggles the list between expanded and
 * contracted, and forwards a chosen prediction to a callback. initViews must run once the child
 * views exist and before the other methods, because they use the found views without null checks.
 * setSuggestions pushes a new list and shows the arrow only when the list is longer than the view
 * can show at once.
 */
package com.motorola.inputmethod.stroke;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ExpandablePredictionViewContainer extends FrameLayout
        implements View.OnTouchListener, OnPredictionSelectedListener {
    private ExpandablePredictionView mPredictionView = null;
    private ImageView mDownArrowBtn;
    private ExpandablePredictionViewContainerCallback mService = null;
    String[] mPredictions = null;

    public ExpandablePredictionViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initViews() {
        mPredictionView = (ExpandablePredictionView) findViewById(R.id.prediction_view);
        mPredictionView.setOnPredictionSelectedListener(this);
        mDownArrowBtn = (ImageView) findViewById(R.id.arrow_page_forward);
        mDownArrowBtn.setOnTouchListener(this);
        updateArrowStatus(false);
        
        invalidate();
        requestLayout();
    }

    /**
     * true selects the left-arrow image and false the right-arrow one; this class passes true only
     * right after expanding the list.
     */
    public void updateArrowStatus(boolean isForward) {
        if (isForward)
            mDownArrowBtn.setImageResource(R.drawable.moto_arrow_left);
        else
            mDownArrowBtn.setImageResource(R.drawable.moto_arrow_right);
    }

    /**
     * Returning true for every action keeps the gesture with this listener, so the ACTION_UP that
     * toggles the list still arrives after ACTION_DOWN. The highlight set on down is cleared on up
     * or cancel, but only up toggles.
     */
    public boolean onTouch(View v, MotionEvent me) {
        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setBackgroundResource(R.drawable.moto_normal_key_hl_bg);
                break;
            case MotionEvent.ACTION_UP:
                v.setBackgroundDrawable(null);
                if (mPredictionView.expanded()) {
                    mPredictionView.contract();
                    updateArrowStatus(false);
                } else {
                    mPredictionView.expand();
                    updateArrowStatus(true);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundDrawable(null);
                break;
        }
        return true;
    }

    @Override
    public void onPredictionSelected(int buttonIndex, String text) {
        // With no callback set, the selection is dropped.
        if (mService != null) {
            mService.onPredictionSelected(buttonIndex, text);
        }
    }

    @Override
    public void predictionDispalyed(int predictionCount) {
    }

    /**
     * The arrow image is reset only when a prediction array is held.
     */
    public void clean() {
        if (mPredictions != null) {
            mPredictions = null;
            updateArrowStatus(false);
        }
    }

    public void setCallback(ExpandablePredictionViewContainerCallback service) {
        mService = service;
    }

    /**
     * A null array leaves the list and the arrow unchanged. A list longer than MAX_LINES shows the
     * arrow with its contracted image. Otherwise the arrow is hidden but keeps its layout space,
     * since INVISIBLE is used rather than GONE.
     */
    public void setSuggestions(String[] suggestions) {
        if (suggestions != null) {
            mPredictionView.setPredictions(suggestions, 0);
            if (suggestions.length > mPredictionView.MAX_LINES) {
                mDownArrowBtn.setVisibility(VISIBLE);
                updateArrowStatus(false);
            } else {
                mDownArrowBtn.setVisibility(INVISIBLE);
            }
        }
    }
}
