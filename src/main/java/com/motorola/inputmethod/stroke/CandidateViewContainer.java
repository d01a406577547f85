/*
 * Pages a list of candidate strings through the prediction views held in a ViewFlipper, keeping a
 * record of where each visited page starts. A page ends at its recorded start plus the item count
 * the view reports through predictionDispalyed. pageForward records that end as the next page's
 * start, fills the other flipper child and calls showNext, so the in and out animations chosen by
 * loadAnimation play. When a CandidateProvider supplies the list, pageForward fetches further
 * batches of LOAD_CANDIDATES_STEP strings as the unseen remainder runs low. Arrow taps, flings in
 * single-line mode and selections from the views all feed this paging state, and selections reach
 * the PredictionContainerCallback with absolute indexes.
 */
package com.motorola.inputmethod.stroke;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import java.util.ArrayList;

/**
 * Container to hold one or two PredictionViews to show suggestions
 */
public class CandidateViewContainer extends RelativeLayout implements 
        View.OnTouchListener, Animation.AnimationListener, OnPredictionSelectedListener {
    
    /** arrow image alpha value */
    public static final int ARROW_ALPHA_DISABLED = 64;
    public static final int ARROW_ALPHA_ENABLED = 255;
    /**
     * Number of candidates requested from the provider per fetch, both for the first page and for
     * each later top-up in pageForward.
     */
    private static final int LOAD_CANDIDATES_STEP = 60;
    
    /**
     * Index into mPageStartIndexs of the page on screen; -1 means no list is shown, and the paging
     * and arrow methods check for it before indexing.
     */
    private int mCurrentPage = -1;
    private PredictionContainerCallback mService = null;
    
    /**
     * Start offset of each page visited so far, indexed by page number; pageForward appends
     * entries on new pages, both directions reuse them, and setSuggestions clears them.
     */
    ArrayList<Integer> mPageStartIndexs = null;
    String[] mPredictions = null;
    /**
     * Number of items the displayed view fit on the current page, as reported by
     * predictionDispalyed; it decides where the page ends.
     */
    int mItemInCurrentPage = 0;

    /**
     * Source of further candidates; null when the list came in as a plain array, in which case
     * pageForward fetches nothing more.
     */
    CandidateProvider mProvider = null;
    
    /**
     * True selects horizontal slides and fling paging; false selects vertical slides and attaches
     * no fling detector.
     */
    private boolean mIsSingleLine = true;
    
    /** For animation between predictions */
    private static int ANIMATION_TIME = 200;
    /** The ViewFlipper will run animation between 2 PredictionView */
    private ViewFlipper mFlipper;
    private ImageView mUpArrowBtn;
    private ImageView mDownArrowBtn;
    private int xOffsetForFlipper;
    private GestureDetector mGestureDetector = null;
    /**
     * Read from resources when the view is constructed; pageForward fetches more once fewer than
     * this many candidates lie beyond the current page.
     */
    private int LOAD_MORE_CANDIDATES_TRIGGER = getResources().getInteger(R.integer.load_more_candidates_trigger);

    /** Animations for the flipper, one pair per direction */
    private Animation mInAnimPushLeft;
    private Animation mOutAnimPushLeft;
    private Animation mInAnimPushRight;
    private Animation mOutAnimPushRight;
    private Animation mInAnimPushUp;
    private Animation mOutAnimPushUp;
    private Animation mInAnimPushDown;
    private Animation mOutAnimPushDown;
    /** Point to the animation in using */
    private Animation mInAnimInUse;
    private Animation mOutAnimInUse;

    /**
     * Constructor for inflating from XML
     * @param context
     * @param attrs
     */
    public CandidateViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * initViews reads this to decide whether to attach the fling detector, so it must be set
     * first; arrow taps read it on every tap.
     */
    public void setMode(boolean singleLine) {
        mIsSingleLine = singleLine;
    }
    
    /**
     * Initialize all views.
     */
    public void initViews() {
        // Must run before any paging or setSuggestions call, since they all use this list and the
        // views found below.
        mPageStartIndexs = new ArrayList<Integer>();
        
        mUpArrowBtn = (ImageView)findViewById(R.id.arrow_page_backward);
        mDownArrowBtn = (ImageView)findViewById(R.id.arrow_page_forward);
        mUpArrowBtn.setOnTouchListener(this);
        mDownArrowBtn.setOnTouchListener(this);
        
        mFlipper = (ViewFlipper)findViewById(R.id.prediction_flipper);
        // Measuring every child keeps the flipper's size from changing as it swaps between views.
        mFlipper.setMeasureAllChildren(true);

        // Initialize the state
        updateArrowStatus();
        // force to layout prediction areas
        this.invalidate();
        this.requestLayout();
        
        // Each child reports selections and item counts back to this container; in single-line
        // mode each also gets the same shared fling detector.
        for (int i = 0; i < mFlipper.getChildCount(); i++) {
            PredictionView cv = (PredictionView)mFlipper.getChildAt(i);
            cv.setOnPredictionSelectedListener(this);
            if (mIsSingleLine) {
                cv.setGestureDetector(getGestureDetector());
            }
        }
        
    }
    
    /**
     * Built once on first request and then returned to every caller.
     */
    private GestureDetector getGestureDetector() {
        if (mGestureDetector == null) {
            mGestureDetector = new GestureDetector(getContext(),
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onFling(MotionEvent me1, MotionEvent me2,
                                float velocityX, float velocityY) {
                            float absx = Math.abs(velocityX);
                            float absy = Math.abs(velocityY);
                            // A fling counts only when horizontal speed exceeds 500 and outweighs
                            // vertical speed; rightward goes back, leftward goes forward, e.g.
                            // velocityX -800 with velocityY 200 calls pageForward. The result
                            // reports whether a page change started.
                            if (velocityX > 500 && absy < absx) {
                                return pageBackward(true);
                            } else if (velocityX < -500 && absy < absx) {
                                return pageForward(true);
                            }
                            return false;
                        }
                    });
            
            mGestureDetector.setIsLongpressEnabled(false);
        }
        return mGestureDetector;
    }
    
    public int getCurrentPage() {
        return mCurrentPage;
    }
    
    /**
     * Fills the hidden flipper child from the recorded start of the previous page and flips to it;
     * returns false with no list, on the first page, or while the flipper is auto flipping.
     */
    public boolean pageBackward(boolean animLeftRight) {
        if (mPredictions == null || mCurrentPage <= 0 || mFlipper.isFlipping()) {
            return false;
        }
        int child = mFlipper.getDisplayedChild();
        // The hidden child is the other of indexes 0 and 1, which is the one showNext moves to
        // when the flipper has two children.
        int childNext = (child + 1) % 2;
        PredictionView cvNext = (PredictionView) mFlipper.getChildAt(childNext);
        // Pre-decrement: the page number drops before its start offset is looked up.
        cvNext.setPredictions(mPredictions, mPageStartIndexs.get(--mCurrentPage));
        loadAnimation(animLeftRight, false);
        startAnimation();
        return true;
    }
    
    /**
     * Unlike pageBackward, the next page's start may not be recorded yet and is then taken as the
     * end of the current page.
     */
    public boolean pageForward(boolean animLeftRight) {
        if (mPredictions == null || mCurrentPage < 0 || mFlipper.isFlipping()) {
            return false;
        }

        // Example: a page starting at 40 that fit 12 items ends at 52, so with 60 candidates held
        // the next page starts at 52.
        final int endIndexOfCurrentPage = mPageStartIndexs.get(mCurrentPage)
                + mItemInCurrentPage;
        final int curCount = mPredictions.length;
        
        // Can not scroll forward
        if (endIndexOfCurrentPage >= curCount) {
            return false;
        }
        
        int child = mFlipper.getDisplayedChild();
        int childNext = (child + 1) % 2;
        PredictionView cvNext = (PredictionView) mFlipper.getChildAt(childNext);
        mCurrentPage++;
        // A page visited before keeps its recorded start, and nothing is fetched.
        if (mPageStartIndexs.size() > mCurrentPage) {
            cvNext.setPredictions(mPredictions,
                    mPageStartIndexs.get(mCurrentPage));
        } else {
            // First visit: record the start, then top up if fewer than the trigger remain. E.g. 60
            // held and a new page at 52 leaves 8; with a larger trigger, up to 60 more are
            // requested from index 60 and appended.
            mPageStartIndexs.add(mCurrentPage, endIndexOfCurrentPage);
            // Check if need to get more candidates
            if (mProvider != null && curCount - endIndexOfCurrentPage < LOAD_MORE_CANDIDATES_TRIGGER) {
                if (mProvider.hasMoreCandidates(curCount)) {
                    String[] moreSuggestions = mProvider.getCandidates(curCount, LOAD_CANDIDATES_STEP);
                    // Old candidates are copied first so every recorded page offset still points
                    // at the same strings.
                    String[] newSuggestions = new String[moreSuggestions.length + curCount];
                    System.arraycopy(mPredictions, 0, newSuggestions, 0, curCount);
                    System.arraycopy(moreSuggestions, 0, newSuggestions, curCount, moreSuggestions.length);
                    mPredictions = newSuggestions;
                }
            }
            cvNext.setPredictions(mPredictions, endIndexOfCurrentPage);
        }
        // true marks the forward direction, picking the push-left or push-up pair.
        loadAnimation(animLeftRight, true);
        startAnimation();

        return true;
    }
    
    /**
     * The back arrow is enabled past the first page, the forward arrow while candidates follow the
     * current page's end; with mCurrentPage at -1 neither is, and the lists are not read. Each
     * state also swaps the arrow image.
     */
    public void updateArrowStatus() {
        boolean upAvailable = false;
        boolean downAvailable = false;
        if (mCurrentPage > 0) {
            upAvailable = true;
        }
        if (mCurrentPage >= 0
                && mPageStartIndexs.get(mCurrentPage) + mItemInCurrentPage < mPredictions.length) {
            downAvailable = true;
        }
        if (upAvailable) {
            mUpArrowBtn.setImageResource(R.drawable.moto_arrow_left);
        } else {
            mUpArrowBtn.setImageResource(R.drawable.ic_suggest_strip_scroll_left_arrow);
        }
        mUpArrowBtn.setEnabled(upAvailable);
        if (downAvailable) {
            mDownArrowBtn.setImageResource(R.drawable.moto_arrow_right);
        } else {
            mDownArrowBtn.setImageResource(R.drawable.ic_suggest_strip_scroll_right_arrow);
        }
        mDownArrowBtn.setEnabled(downAvailable);
    }
    
    /**
     * Handles both arrow images: the pressed background shows from down until up or cancel, and
     * only the up event changes page.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            v.setBackgroundResource(R.drawable.moto_normal_key_hl_bg);
            break;
        case MotionEvent.ACTION_UP:
            v.setBackgroundDrawable(null);
            if (v == mUpArrowBtn) {  
                // The single-line flag picks the animation axis, horizontal when true and vertical
                // otherwise.
                pageBackward(mIsSingleLine);
            } else if (v == mDownArrowBtn) {
                pageForward(mIsSingleLine);
            }
            // Update the arrow status after page changed
            updateArrowStatus();
            break;
        case MotionEvent.ACTION_CANCEL:
            v.setBackgroundDrawable(null);
            break;
        }
        // Consuming every event, including down, is what lets the matching up and cancel events
        // arrive here.
        return true;
    }
    
    /**
     * To select an appropriate animation to use
     * 
     * @param animLeftRight
     * @param isForward
     */
    public void loadAnimation(boolean animLeftRight, boolean isForward) {
        // Each direction's in/out pair is built on first use and cached. The in animation slides
        // from one view-size away into place while fading in; the out animation slides one
        // view-size the other way while fading out, e.g. forward horizontal moves in from x 1.0 to
        // 0 and out from 0 to -1.0.
        if (animLeftRight) {
            if (isForward) {
                if (null == mInAnimPushLeft) {
                    mInAnimPushLeft = createAnimation(1.0f, 0.0f, 0.0f, 0.0f,
                            0.0f, 1.0f, ANIMATION_TIME);
                    mOutAnimPushLeft = createAnimation(0.0f, -1.0f, 0.0f, 0.0f,
                            1.0f, 0.0f, ANIMATION_TIME);
                }
                mInAnimInUse = mInAnimPushLeft;
                mOutAnimInUse = mOutAnimPushLeft;
            } else {
                if (null == mInAnimPushRight) {
                    // Left to Right
                    mInAnimPushRight = createAnimation(-1.0f, 0.0f, 0.0f, 0.0f,
                            0.0f, 1.0f, ANIMATION_TIME);
                    mOutAnimPushRight = createAnimation(0.0f, 1.0f, 0.0f, 0.0f,
                            1.0f, 0.0f, ANIMATION_TIME);
                }
                mInAnimInUse = mInAnimPushRight;
                mOutAnimInUse = mOutAnimPushRight;
            }
        } else {
            if (isForward) {
                if (null == mInAnimPushUp) {
                    // Bottom to top
                    mInAnimPushUp = createAnimation(0.0f, 0.0f, 1.0f, 0.0f,
                            0.0f, 1.0f, ANIMATION_TIME);
                    mOutAnimPushUp = createAnimation(0.0f, 0.0f, 0.0f, -1.0f,
                            1.0f, 0.0f, ANIMATION_TIME);
                }
                mInAnimInUse = mInAnimPushUp;
                mOutAnimInUse = mOutAnimPushUp;
            } else {
                if (null == mInAnimPushDown) {
                    // Top to bottom
                    mInAnimPushDown = createAnimation(0.0f, 0.0f, -1.0f, 0.0f,
                            0.0f, 1.0f, ANIMATION_TIME);
                    mOutAnimPushDown = createAnimation(0.0f, 0.0f, 0.0f, 1.0f,
                            1.0f, 0.0f, ANIMATION_TIME);
                }
                mInAnimInUse = mInAnimPushDown;
                mOutAnimInUse = mOutAnimPushDown;
            }
        }
        // The listener goes on the in animation only, and its callbacks here do nothing.
        mInAnimInUse.setAnimationListener(this);
        mFlipper.setInAnimation(mInAnimInUse);
        mFlipper.setOutAnimation(mOutAnimInUse);
    }
    
    /**
     * Translation values are fractions of the animated view's own size; the slide and the alpha
     * fade run together.
     */
    private Animation createAnimation(float xFrom, float xTo, float yFrom,
            float yTo, float alphaFrom, float alphaTo, long duration) {
        AnimationSet animSet = new AnimationSet(getContext(), null);
        Animation trans = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, xFrom,
                TranslateAnimation.RELATIVE_TO_SELF, xTo,
                TranslateAnimation.RELATIVE_TO_SELF, yFrom,
                TranslateAnimation.RELATIVE_TO_SELF, yTo);
        Animation alpha = new AlphaAnimation(alphaFrom, alphaTo);
        animSet.addAnimation(trans);
        animSet.addAnimation(alpha);
        // Setting the duration on the set applies it to both animations inside it.
        animSet.setDuration(duration);
        return animSet;
    }

    private void startAnimation() {
        // Callers fill the next child before this call, so the flip reveals the new page.
        mFlipper.showNext();
    }
    
    private void stopAnimation() {
        mFlipper.stopFlipping();
    }
    
    public void onAnimationEnd(Animation animation) {
    }
    
    public void onAnimationRepeat(Animation animation) {
    }
    
    public void onAnimationStart(Animation animation) {
    }

    /** return -1 if not found default suggestion */
    protected int getActiveSuggestionIndex() {
        // Absolute index in mPredictions of the first candidate on the current page.
        if (mCurrentPage < 0) return -1;
        
        return mPageStartIndexs.get(mCurrentPage);
    }

    @Override
    public void onPredictionSelected(int index, String text) {
        // The view reports an index within its page; adding the page start gives the index into
        // mPredictions, e.g. item 3 on a page starting at 52 is 55.
        final int absIndex = index + mPageStartIndexs.get(mCurrentPage);
        if (mService != null) {
            mService.onCandidateSelected(absIndex, mPredictions[absIndex]);
        }
    }
    
    @Override
    public void predictionDispalyed(int items) {
        // The count fixes where this page ends, so the arrows are refreshed with it.
        mItemInCurrentPage = items;
        updateArrowStatus();
    }

    /**
     * Drops the provider in every case, but resets the view and paging only while a list is shown;
     * mCurrentPage becomes -1 before the arrow update so that update skips the cleared list.
     */
    public void clean() {
        mProvider = null;
        if (mPredictions != null) {
            PredictionView cv = (PredictionView)mFlipper.getChildAt(mFlipper.getDisplayedChild());
            cv.clean();
            mPredictions = null;
            mCurrentPage = -1;
            mItemInCurrentPage = 0;
            updateArrowStatus();
        }
    }

    public void setCallback(PredictionContainerCallback service) {
        mService = service;
    }
    
    /**
     * Restarts paging at page 0 with start 0, or at page -1 for a null list; when both the new and
     * current lists are null nothing changes.
     */
    public void setSuggestions(String[] suggestions) {
        if (suggestions != null || mPredictions != null) {
            mPredictions = suggestions;
            mPageStartIndexs.clear();
            if (suggestions == null) {
                mCurrentPage = -1;
            } else {
                mCurrentPage = 0;
                mPageStartIndexs.add(0, 0);
            }
            
            // Only the displayed child is filled here; the hidden one is filled when paging.
            PredictionView cv = (PredictionView)mFlipper.getCurrentView();
            cv.setPredictions(suggestions, 0);
            // Only the null case refreshes the arrows here; for a list, predictionDispalyed does
            // it once the view reports its item count.
            if (suggestions == null) {
                updateArrowStatus();
            }
        }
    }
    
    /**
     * Fetches the first batch and keeps the provider for later top-ups in pageForward; a null
     * provider clears the list.
     */
    public void setSuggestions(CandidateProvider provider) {
        String[] suggestions = null;
        mProvider = provider;
        if (provider != null) {
            suggestions = provider.getCandidates(0, LOAD_CANDIDATES_STEP);
        }
        setSuggestions(suggestions);
    }
    
    /**
     * Selects the first candidate of the current page and reports it with its absolute index;
     * returns null without a list or callback, or when the page start is past the list's end.
     */
    public String selectDefault() {
        if (mPageStartIndexs.size() > mCurrentPage && mPredictions != null && mService != null) {
            final int index = mPageStartIndexs.get(mCurrentPage);
            if (index < mPredictions.length) {
                String selected = mPredictions[index];
                mService.onCandidateSelected(index, selected);
                return selected;
            }
        }
        return null;
    }

    /**
     * Applies to every flipper child so the setting holds after page flips.
     */
    public void setHighlightDefault(boolean enable) {
        for (int i = 0; i < mFlipper.getChildCount(); i++) {
            PredictionView cv = (PredictionView)mFlipper.getChildAt(i);
            cv.setHighlightDefault(enable);
        }
    }

}
