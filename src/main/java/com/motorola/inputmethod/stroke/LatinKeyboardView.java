/*
 * A soft keyboard view that hands touches to the base keyboard view for most input keyboards,
 * switching its preview popup on or off for each keyboard value. For keyboard 514 it handles
 * letter keys itself. A press shows a balloon with the key's characters, finger moves up, down,
 * left or right change which character is highlighted, and release sends that character's code to
 * the StrokeIME service. onTouchEvent passes each event to a MultiTouchEventTranslator and
 * registers this view as its callback, so the translator can ask about shift and touch-up keys.
 * State is carried from one event to the next in mSoftKeyDown (the key taken at press, with its
 * highlight index), mXLast/mYLast (the last handled point) and mHoldTextKey. mShiftFreeze keeps
 * the shift state fixed while shift is held. Until setInputMethodService is called, presses and
 * keys are not sent to any service.
 */
package com.motorola.inputmethod.stroke;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.motorola.inputmethod.base.MIMSBase;
import com.motorola.inputmethod.base.MultiTouchEventTranslator;

import java.util.List;

public class LatinKeyboardView extends KeyboardBaseView implements View.OnTouchListener, MultiTouchEventTranslator.SkbStateCallback {

    private static final String TAG = "LKBV";
    /**
     * Enable preview popups
     *
     */
    private static final boolean POPUPWINDOW_FOR_PRESSED_UI = true;

    private static final int MSG_TOUCH_DOWN = 1;
    private static final int MSG_TOUCH_UP = 2;
    
    static final boolean DEBUG_AUTO_PLAY = false;
    private boolean mPlaying;
    private String mStringToPlay;
    private int mStringIndex;
    
    Handler mHandler2 = null;
    /**
     * Keyboard dimension constants
     *
     * MOVE_TOLERANCE - a value in pixels. If movement is within that number of pixels, we ignore
     * it.
     */
    private final static int MOVE_TOLERANCE = 20;
    /**
     * Balloon Popup
     * used in showing balloon
     *
     */
    private final int BALLOON_ADJUST_HEIGHT = 40;
    
    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_BLACK = 0xFF000000;
    private static final boolean DEBUG = false;
    /**
      * Service Pointer
      *
      */
    private StrokeIME mService = null;
    
    /**
     * Key from user touching.
     *
     */
    private SoftKey mSoftKeyDown;
    /**
     * Used to show Popup
     *
     */
    private  BalloonHint mBalloonPopup = null;
    /**
     * Balloon Background
     *
     */
    private Drawable mBalloonBackground;
    /**
     * Read from resources in onInit and passed as the desired balloon size on every onKeyPress.
     */
    private float mBalloonWidth;    //The width of popup windows
    private float mBalloonHeight;   //The height of popup windows
    private float mBalloonTextSize; //Font size of balloon characters
    /**
     * Subtracted from the balloon's y position, so a larger value raises the balloon further above
     * the key.
     */
    private float mBalloonYCorrection; //top coordinate correction of popup windows
    /**
     * Last finger position
     *
     */
    private int mYLast;
    /**
     * Updated only after an event is handled, so moves within the tolerance are measured from the
     * last handled point, not from the last raw point.
     */
    private int mXLast;    
    /**
     * Position for Finger Touch
     *
     */
    private int[] mHintLocationToSkbContainer = new int[2];
    /**
     * true - the pressed key is an English letter key; false - any other key.
     *
     */ 
    private boolean mIsABCKey;
    /**
     * Status of down-touch event is sent
     *
     */
    private boolean mDownDelivered;
    /**
     * Status if user holds the same key
     *
     */
    private boolean mHoldTextKey;
    /**
     * Multi-touch translator
     *
     */
    MultiTouchEventTranslator mMTETranslator = new MultiTouchEventTranslator();
    /**
     * Checking whether language key is enabled
     *
     */
    private boolean mIsLanguageKeyEnabled;
	/**
	 * Indexed by key code; findKeys fills only the codes 0 to 255 and leaves every other slot
	 * null.
	 */
	private Keyboard.Key[] mAsciiKeys = new Keyboard.Key[256];
    /**
     * Set by onShiftTouchDown. Cleared by onShiftTouchUp and by any ACTION_UP in
     * onSingleTouchEvent. While set, setShifted leaves the shift state as it is, and a long press
     * on key code -1 may send -112.
     */
    boolean mShiftFreeze = false;


    public LatinKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors call onInit after the base constructor, so the balloon and its
        // resource sizes exist before any touch arrives.
        onInit(context, attrs);
    }

    public LatinKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onInit(context, attrs);
    }
    
    /**
     * set inputMethodService point.
     *
     * @param service the point of inputMethodService.
     */
    public void setInputMethodService(StrokeIME service) {
        // Each call to the service (onPress, onKey, isKeyEnabled) is guarded by a null check, so
        // events before this call are simply not sent.
        mService = service;
    }
    
    private void onInit(Context context, AttributeSet attrs) {

        Resources r = context.getResources();
        
        /* parameters of balloon popup */
        mBalloonPopup = new BalloonHint(context, this, 0);
        // One background drawable is loaded here and set on the balloon again at each onKeyPress.
        mBalloonBackground = r.getDrawable(R.drawable.moto_normal_key_hl_bg);
        mBalloonWidth = r.getDimension(R.dimen.balloon_width);
        mBalloonHeight = r.getDimension(R.dimen.balloon_height);
        mBalloonTextSize = r.getDimension(R.dimen.balloon_text_size);
        mBalloonYCorrection = r.getDimension(R.dimen.balloon_y_correction);
        mHoldTextKey = false;

    }

    private void showBalloon(BalloonHint balloon, int[] balloonLocationToSkb, boolean movePress) {
        final BalloonHint popupWindow = balloon;
        long delay = 0L;
        
        if(movePress) {
            delay = 0L;
        }
        // A popup that reports it needs a forced dismissal is closed at once before it is shown or
        // moved.
        if (popupWindow.needForceDismiss()) {
            popupWindow.delayedDismiss(0L);
        }
        // A hidden popup is shown at the new location; a showing one is moved there and keeps its
        // current width and height.
        if (!popupWindow.isShowing()) {
            popupWindow.delayedShow(delay, balloonLocationToSkb);
        } else {
            popupWindow.delayedUpdate(delay, balloonLocationToSkb, popupWindow.getWidth(),popupWindow.getHeight());
        }
    }
    
    /**
     * used for phone input.
     *
     */
    public void setPhoneKeyboard(Keyboard phoneKeyboard) {
        
    }
    
    /**
     * Called when the screen is on to touch, hide popup but do not show new popup.
     *
     */    
    public void dismissPopup() {
        // The balloon is dismissed only when it is showing, so calling this on every non-letter
        // touch event costs nothing.
        if(mBalloonPopup.isShowing()) {
            mBalloonPopup.dismiss();
        }
    }
    
    /**
     * Judge whether showing popup windows when user setdown in finger,
     * Independent of virtual/hard keyboard
     *
     * @param me the motion event
     * @return true - showing popup;false - no showing
     */
    private boolean isPreviewNeeded(MotionEvent me) {
        // The preview is off for keyboards 513, 516, 67584 and 512 and on for every other keyboard
        // value.
        boolean need = false;
        int currentKeyboard = InputMode.getInputKeyboard();
        if(currentKeyboard == 513 ||
           currentKeyboard == 516 ||
           currentKeyboard == 67584 ||
           currentKeyboard == 512 ) {
            need = false;
        } else {
            need = true;
        }
        return need;
    }

    private boolean isTextKeys(int x, int y) {
        boolean isTextkey = false;
        // If the point is on no key, mapToKey returns a SoftKey with code 0, so this returns
        // false.
        SoftKey sk = mapToKey(x, y);

        // Codes 97 to 122 are the ASCII lowercase letters a to z, the same range onKeyPress uses
        // for its letter flag.
        if (sk.mKeyCode >= 97 && sk.mKeyCode <= 122) {
            isTextkey = true;
        }
        return isTextkey;
    }
    
    public boolean onTouchEvent(MotionEvent me) {
        if (mMTETranslator == null) {
            return onSingleTouchEvent(me);
        } else {
            // The translator is created with the field, so this branch is the one normally taken;
            // the callback is registered on the first event only.
            if (mMTETranslator.getSkbStateCallback() == null){
                mMTETranslator.setSkbStateCallback(this);
            }
            return mMTETranslator.onTouchEvent(me);
        }
    }

    public boolean onSingleTouchEvent(MotionEvent me) {
        if(me.getAction() == MotionEvent.ACTION_UP) {
            // Any release clears the shift freeze, even when the translator did not call
            // onShiftTouchUp.
            mShiftFreeze = false;
        }
        
        // Keyboards other than 514 go straight to the base view, with the preview set by
        // isPreviewNeeded.
        if(InputMode.getInputKeyboard() != 514) {
            setPreviewEnabled(isPreviewNeeded(me));
            super.onTouchEvent(me);
        } else {
            //Disable press-effect
            setPreviewEnabled(false);          
            // getOffset is subtracted so the x coordinate matches the keyboard coordinates that
            // mapToKey tests against.
            int x = (int)me.getX()- getOffset();
            int y = (int)me.getY();            
            
            // Whether the gesture started on a letter key is decided only at ACTION_DOWN and holds
            // until the next down.
            if(me.getAction()==MotionEvent.ACTION_DOWN) {
                mHoldTextKey = isTextKeys(x, y);
            }
                    
            // sk is the key under the current point, which can differ from mSoftKeyDown once the
            // finger has moved.
            SoftKey sk = mapToKey(x, y);

            if (mHoldTextKey == false) {
                setPreviewEnabled(false);
                dismissPopup();
                // When a gesture that started off the letter keys is released on a letter key,
                // abortKeyup is called before the base view receives that up event.
                if ((me.getAction() == MotionEvent.ACTION_UP) && 
                        (isTextKeys(x, y))) {
                    super.abortKeyup();
                }
                super.onTouchEvent(me);
                // keep position for shift down
                mXLast = x;
                mYLast = y;
            } else {
                setPreviewEnabled(true);
                // A move within 20 pixels on both axes returns without updating mXLast/mYLast.
                // Small steps therefore add up: from a last point of (100,100), a move to
                // (110,115) is ignored, and a later move to (125,100) has dx 25 and is handled.
                if ((me.getAction() == MotionEvent.ACTION_MOVE) && 
                        (Math.abs(x - mXLast) <= MOVE_TOLERANCE) &&
                        (Math.abs(y - mYLast) <= MOVE_TOLERANCE)) {
                    // it's below the tolerance for movement, so ignore
                    return true;
                }

                switch (me.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // onKeyPress replaces mSoftKeyDown with the key under the finger; the
                        // service then gets that key's own code, not a highlighted character.
                        onKeyPress(x, y, false, MOVE_DIRECTIONS.MOVE_INVALID);
                        if (mService !=null && mSoftKeyDown != null) {
                            mService.onPress(mSoftKeyDown.mKeyCode);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // The balloon closes 70 ms after release, and both the current key and the
                        // pressed key are drawn unpressed.
                        mBalloonPopup.delayedDismiss(70);
                        if (sk.mKeyIndex != -1) {
                            invalidateUnpressedKey(sk.mKeyIndex, false);
                        }

                        if (mSoftKeyDown.mKeyIndex != -1 &&
                            mSoftKeyDown.mKeyIndex != sk.mKeyIndex) {
                            invalidateUnpressedKey(mSoftKeyDown.mKeyIndex, false);
                        }

                        // For letter keys, the code sent is the highlighted character's. For
                        // example, label "abc" with highlight index 2 gives "b", so code 98 is
                        // sent. Index 0 gives the first digit of the number code.
                        if(mIsABCKey) {
                            String key = mSoftKeyDown.getHighlightKey();
                            //Assign mCurrentHlCharCode with the highlighted key from mSoftKeyDown
                            mSoftKeyDown.mCurrentHlCharCode = key.codePointAt(0);
                        }

                        int keysng[] = new int[1];
                        keysng[0] = mSoftKeyDown.mCurrentHlCharCode;
                        
                        // A release whose press was on no key (index -1) sends nothing.
                        if (mSoftKeyDown.mKeyIndex != -1 && mService != null) {
                            mService.onKey(mSoftKeyDown.mCurrentHlCharCode, keysng);
                        }
                               
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The direction is taken from the last handled point to the current one
                        // and then applied by onKeyMove.
                        MOVE_DIRECTIONS moveDirection = calculateMoveDirection(mXLast, mYLast, x, y);
                        
                        onKeyMove(x, y, moveDirection);
                        break;
                }
                
                mXLast = x;
                mYLast = y;
            }
        }
        return true;
    }
    
    /**
     * get move direction according to start point and end point
     *
     * @param startX the x value of start point
     * @param startY the y value of start point
     * @param stopX the x value of end point
     * @param stopY the y value of end point
     * @return direction - the direction value
     */
    private MOVE_DIRECTIONS calculateMoveDirection(int startX, int startY, int stopX, int stopY) {       
        MOVE_DIRECTIONS direction = MOVE_DIRECTIONS.MOVE_INVALID;
 
        // The stopX == startX test comes first, so no division is done when dx is zero. The second
        // condition is reached only when dx is not zero.
        if((stopX == startX) || (Math.abs((stopY - startY) / (stopX - startX)) > 1)) {
            if(stopY > startY) {
                direction = MOVE_DIRECTIONS.MOVE_DOWN;
            } else if(stopY < startY) {
                direction = MOVE_DIRECTIONS.MOVE_UP;
            }
        } else if((stopY == startY) || (Math.abs((stopY - startY) / (stopX - startX)) < 1)) {
            if(stopX > startX) {
                direction = MOVE_DIRECTIONS.MOVE_RIGHT;
            } else if(stopX < startX) {
                direction = MOVE_DIRECTIONS.MOVE_LEFT;
            }
       }
        return direction;
    }
    
    /**
     * map position to key, find key according to touch position
     *
     * @param x the x value of the touch position
     * @param y the y value of the touch position
     * @return mappedKey - the key in finger pressed
     */
    private SoftKey mapToKey(int x,int y) {
        SoftKey mappedKey = new SoftKey();
       
        if(getKeyboard() == null || getKeyboard().getKeys() == null) {
            return mappedKey;
        }
        
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        
        // Find Key and Set mHighlightKey
        for (int i = 0; i < keys.size(); i++) {
            Keyboard.Key k = keys.get(i);
            // The first key in list order that contains the point wins, and the loop stops there.
            if (k.isInside(x, y)) { 
                // found pressed key
                mappedKey.mHeight = k.height;
                mappedKey.mWidth = k.width;
                mappedKey.mX = k.x;
                mappedKey.mY = k.y;            
                // The highlight code starts equal to the key's first code; onSingleTouchEvent
                // replaces it on release for letter keys.
                mappedKey.mCurrentHlCharCode = mappedKey.mKeyCode = k.codes[0];
                mappedKey.mKeyLabel = (String) k.label;
                mappedKey.mKeyIcon = k.icon;
                mappedKey.mKeyIndex = i;
                mappedKey.mNumberCode = k.indexCode;
                break;
            }
        }

        if (mappedKey.mKeyLabel != null && mappedKey.mKeyLabel.length() > 1) {
            // For a label of two or more characters, the default highlight is the second
            // character, for example "b" for "abc".
            mappedKey.mDefaultHlChar = mappedKey.mKeyLabel.substring(1, 2);
        }        

        // A new SoftKey starts with an empty mCurrentHlChar and nothing above sets it, so it
        // always takes mDefaultHlChar here.
        if(mappedKey.mCurrentHlChar ==  null || mappedKey.mCurrentHlChar.length() == 0) {
            mappedKey.mCurrentHlChar = mappedKey.mDefaultHlChar;
        }
        
        return mappedKey;
    }
    
    /**
     * show popup when finger moves
     *
     * @param x the x value of popup position
     * @param y the y value of popup position
     * @param moveDirection the direction of moving
     * @return the index of key under finger.
     */
    private int onKeyMove(int x, int y, MOVE_DIRECTIONS moveDirection) {
        return (mSoftKeyDown == null) ? 0 :
                (mSoftKeyDown.mKeyIndex != -1) ? onKeyPress(x, y, true, moveDirection) :
                onKeyPress(x, y, false, moveDirection);
    }
    
    /**
     * calculates the current highlight character index according to move direction
     *
     * @param moveDirection the direction of move
     */
    private void CalculateCurrentHlChar(MOVE_DIRECTIONS moveDirection) {
        if(moveDirection == MOVE_DIRECTIONS.MOVE_INVALID) {
            return;
        }
        
        switch(moveDirection) {
            // Up from left or right goes to the top digit; from the centre it goes to the top (2
            // to 0), and from the bottom to the centre (4 to 2).
            case MOVE_UP:
                switch (mSoftKeyDown.mCurrentHlIndex) {
                    case 1:
                    case 3:
                        mSoftKeyDown.mCurrentHlIndex = 0;
                        break;
                    case 2:
                    case 4:
                        mSoftKeyDown.mCurrentHlIndex -= 2;
                        break;
                }
                
                break;
            // Down goes from the top to the centre. The bottom slot, index 4, exists only on
            // four-character labels, so on other labels the left, right and centre slots stay put.
            case MOVE_DOWN:
                switch (mSoftKeyDown.mCurrentHlIndex) {
                    case 0:
                        mSoftKeyDown.mCurrentHlIndex += 2;
                        break;
                    case 1:
                    case 3:
                        if(mSoftKeyDown.mKeyLabel.length() == 4) {
                            mSoftKeyDown.mCurrentHlIndex = 4;
                        }
                        break;
                    case 2:
                        // Moving down reaches index 4 only on four-character labels.
                        if(mSoftKeyDown.mKeyLabel.length() == 4) {
                            mSoftKeyDown.mCurrentHlIndex += 2;
                        }
                        break;
                }
                
                break;
            // Right from the top or bottom lands on the right slot 3; from the left or centre it
            // steps one place right.
            case MOVE_RIGHT:
                switch (mSoftKeyDown.mCurrentHlIndex) {
                    case 0:
                    case 4:
                        mSoftKeyDown.mCurrentHlIndex = 3;
                        break;
                    case 1:
                    case 2:
                        mSoftKeyDown.mCurrentHlIndex += 1;
                        break;
                }
                break;
            // Left from the top or bottom lands on the left slot 1; from the right or centre it
            // steps one place left.
            case MOVE_LEFT:
                switch (mSoftKeyDown.mCurrentHlIndex) {
                    case 0:
                    case 4:
                        mSoftKeyDown.mCurrentHlIndex = 1;
                        break;
                    case 3:
                    case 2:
                        mSoftKeyDown.mCurrentHlIndex -= 1;
                        break;
                }
                break;
        }
    }
    
    /**
     * calculates the location of the balloon and shows it on the location.
     *
     * @param x the x value of location
     * @param y the y value of location
     * @param movePress need to judge moving pressing
     * @param moveDirection the direction of moving
     * @return the index of key in finger touching.
     */
    private int onKeyPress(int x, int y, boolean movePress, MOVE_DIRECTIONS moveDirection) {
       
        Drawable balloonBg = mBalloonBackground;
        mBalloonPopup.setBalloonBackground(balloonBg); 

        int desired_width = (int)mBalloonWidth;
        int desired_height = (int)mBalloonHeight;
        float balloonTextSize = mBalloonTextSize;
        float balloonHlTextSize = mBalloonTextSize;

        if(!movePress) {
            int previousKeyIndex = -1;
            if(mSoftKeyDown != null) {
                previousKeyIndex = mSoftKeyDown.mKeyIndex;
            }
            
            mSoftKeyDown = mapToKey(x, y);
             if (mSoftKeyDown.mKeyIndex == -1) {
                return mSoftKeyDown.mKeyIndex;
            }


            invalidateUnpressedKey(mSoftKeyDown.mKeyIndex, true);

            if (previousKeyIndex != -1 &&
                previousKeyIndex != mSoftKeyDown.mKeyIndex) {
                invalidateUnpressedKey(previousKeyIndex, false);
            }
        }
        
        // A key with an icon shows the icon in the balloon; otherwise the label is shown, with the
        // highlight for letter keys and plain for others.
        Drawable icon = mSoftKeyDown.mKeyIcon;
        
        if(mSoftKeyDown.mKeyCode >= 97 && mSoftKeyDown.mKeyCode <= 122) {
            mBalloonPopup.setEnglishLetterFlag(true);
            mIsABCKey = true;
        } else {
            mBalloonPopup.setEnglishLetterFlag(false);
            mIsABCKey = false;
        }
        
        if(icon != null) {
            mBalloonPopup.setBalloonConfig(icon, desired_width, desired_height);
        } else {
            if(mIsABCKey) {
                //show popup
                if(movePress) {
                    // The highlight changes only on moves; a new press keeps the default index 1
                    // that a new SoftKey starts with.
                    CalculateCurrentHlChar(moveDirection);
                }           
                
                mBalloonPopup.setBalloonConfig(mSoftKeyDown.mKeyLabel,
                                               mSoftKeyDown.mNumberCode,
                                               balloonTextSize,
                                               true,
                                               COLOR_BLACK,
                                               mSoftKeyDown.mCurrentHlIndex,
                                               balloonHlTextSize,
                                               true,
                                               COLOR_WHITE,
                                               desired_width,
                                               desired_height);
            } else {
                mBalloonPopup.setBalloonConfig(mSoftKeyDown.mKeyLabel,
                                               balloonTextSize,
                                               true,
                                               COLOR_BLACK,
                                               desired_width,
                                               desired_height);
            }
        }
        // Centres the balloon over the key. For example, a balloon 120 wide over a key 80 wide
        // gives an offset of 20, so x = paddingLeft + keyX - 20. If that is negative, the balloon
        // falls back to the key's own x.
        int leftOffset = (mBalloonPopup.getWidth() - mSoftKeyDown.mWidth)/2; 
        mHintLocationToSkbContainer[0] = getPaddingLeft() + mSoftKeyDown.mX - leftOffset;    
        if (mHintLocationToSkbContainer[0] < 0) {
            mHintLocationToSkbContainer[0] = mSoftKeyDown.mX;
        }
        // Places the balloon's top edge its full height plus the y correction above the key's top.
        mHintLocationToSkbContainer[1] = getPaddingTop() + mSoftKeyDown.mY - mBalloonPopup.getHeight() - (int)mBalloonYCorrection;
        
        // The balloon is configured for every key, but it is shown only for letter keys.
        if (mIsABCKey) {
            showBalloon(mBalloonPopup, mHintLocationToSkbContainer, movePress);
        }
        
        return mSoftKeyDown.mKeyIndex;
    }

    /**
     * Returns true for the switch, -1, -31 and (48 on keyboard 67584) branches, even when the -1
     * branch sends nothing. Keys with a nonzero indexPosition take the base class result, and all
     * other keys return false.
     */
    protected boolean onLongPress(Keyboard.Key key) {
        boolean doNotProcessUp = true;
        if (key.codes[0] == MIMSBase.KEY.SWITCH) {
            getOnKeyboardActionListener().onKey(-113, null);
        } else if (key.codes[0] == -1) {
            // A long press on shift sends -112 only while shift is frozen, the view is shifted and
            // the keyboard is not already shift-locked.
            if (mShiftFreeze && isShifted()) {
                LatinKeyboard k = (LatinKeyboard) getKeyboard();
                if (k != null && !k.isShiftLocked()) {
                    getOnKeyboardActionListener().onKey(-112, null);
                    invalidate();
                }
            }
        } else if (key.codes[0] == -31) {
            getOnKeyboardActionListener().onKey(-111, null);
            invalidate();
        } else if (key.codes[0] == 48 && InputMode.getInputKeyboard() == 67584) {
            getOnKeyboardActionListener().onKey(43, null);
        } else if (key.indexPosition != 0){
            doNotProcessUp = super.onLongPress(key);
        }
        else {
			doNotProcessUp = false;
		}
		return doNotProcessUp;
	}    

    public void setKeyboard(Keyboard k) {
        super.setKeyboard(k);
        // On keyboard 514 the base preview is turned off, because onSingleTouchEvent shows its own
        // balloon for letter keys.
        if(InputMode.getInputKeyboard() == 514) {
            setPreviewEnabled(false); 
        } else {
            setPreviewEnabled(true);
        }
        
        if(InputMode.isSymbolKeyboard(InputMode.getInputKeyboard())) {
            mIsLanguageKeyEnabled = false;
        }  else {
            // With no service attached, mIsLanguageKeyEnabled keeps whatever value it had before.
            if (mService != null) {
                mIsLanguageKeyEnabled = mService.isKeyEnabled(MIMSBase.KEY.LANGUAGE);
            }
        }
    }

    /**
     * Needs a keyboard to be set, since getKeyboard() is used without a null check. A later key
     * with the same code overwrites an earlier one.
     */
    private void findKeys() {
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        for (int i = 0; i < keys.size(); i++) {
            Keyboard.Key key = keys.get(i);
            int c = key.codes[0];
            if (c >= 0 && c <= 255) {
                mAsciiKeys[c] = key;
            }
        }
    }
    
    void startPlaying(String s) {
    }
    
    /* 
     * @see KeyboardBaseView#draw(android.graphics.Canvas)
     */
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    /*
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
    public boolean onTouch(View v, MotionEvent event) {
         return false;
    }

    public boolean isMultiTouchEnabled(){
         boolean rst = false;
         int inputMode = InputMode.getInputKeyboard();
         // Multi-touch is reported only for the keyboard values listed here; every other value
         // returns false.
         switch(inputMode) {
             case 5:
             case 256:
             case 4096:
             case 12288:
             case 20480:
             case 28672:
             case 36864:
             case 512:
             case 513:
             case 514:
             case 516:
             case 67584:
             case 133120:
                 rst = true;
                 break;
         }
         return rst;
     }

    public boolean isOnShiftKey(MotionEvent me) {
        boolean rst = false;
        int x = (int)me.getX();
        int y = (int)me.getY();
        // Uses the event's raw coordinates with the base class key lookup; the index check guards
        // mKeys against a -1 or out-of-range result.
        int keyIndex = getKeyIndices(x, y, null);
        if (-1 != keyIndex && keyIndex < mKeys.length) {
            Keyboard.Key key = mKeys[keyIndex];
            if (key.codes[0] == -1) {
                int inputMode = InputMode.getInputKeyboard();
                // Key code -1 counts as the shift key only on keyboards 256, 512, 513 and 514.
                if (inputMode == 256 || 512 == inputMode ||
                        513 == inputMode || 514 == inputMode) {
                    rst = true;
                }
            }
        }
        return rst;
    }

    public void onShiftTouchDown() {
        mShiftFreeze = true;
    }

    public void onShiftTouchUp() {
        mShiftFreeze = false;
    }

    public boolean isMTouchUpNeededForKey(MotionEvent me) {
        boolean rst = false;
        int x = (int)me.getX();
        int y = (int)me.getY();
        int keyIndex = getKeyIndices(x, y, null);
        if (-1 != keyIndex && keyIndex < mKeys.length) {
            Keyboard.Key key = mKeys[keyIndex];
            // Codes -5, 10 and 32 always qualify. Key code -1 qualifies only on the four listed
            // keyboards and never falls through to the label test. Any other key qualifies when it
            // has a label.
            if (key.codes[0] == -5 || 
                key.codes[0] == 10 || 
                key.codes[0] == 32) {
                rst = true;
            } else if (key.codes[0] == -1) {
                int inputMode = InputMode.getInputKeyboard();
                if (inputMode == 256 || 512 == inputMode ||
                        513 == inputMode || 514 == inputMode) {
                    rst = true;
                }
            } else if (key.label != null) {
                rst = true;
            }
        }
        return rst;
    }

    public boolean setShifted(boolean shifted){
        boolean rst = false;
        // While shift is frozen, a request to change it is ignored and the current state is
        // returned.
        if (mShiftFreeze) {
            rst = isShifted();
        } else {
            rst = super.setShifted(shifted);
        }
        return rst;
    }

    public static enum MOVE_DIRECTIONS {
        MOVE_LEFT,
        MOVE_RIGHT,
        MOVE_UP,
        MOVE_DOWN,
        MOVE_INVALID;
    }

    /**
     * A copy of one key's geometry and codes taken by mapToKey, plus the highlight state changed
     * by moves. mKeyIndex -1 means the touch hit no key.
     */
    public class SoftKey {

        int mWidth = 0;
        int mHeight = 0;
        int mX = 0;
        int mY = 0;
        int mKeyCode = 0;
        int mNumberCode = 0;
        int mCurrentHlCharCode = 0;
        int mKeyIndex = -1;
        /**
         * Starts at 1, so a new press highlights the first label character.
         */
        int mCurrentHlIndex = 1;
        String mCurrentHlChar = "";
        String mDefaultHlChar = "";
        String mKeyLabel = "";
        Drawable mKeyIcon = null;
        
        /**
         * Index 0 returns the number code as decimal text. Indices 1 and 2 return the first and
         * second characters. Index 3 returns the last character of a three-character label or the
         * fourth of a longer one. Index 4 returns the third character, so "wxyz" gives 1 w, 2 x, 3
         * z and 4 y. The label must be long enough for the chosen index, or substring throws.
         */
        public String getHighlightKey() {
            String HlKey = null;
            String s = mKeyLabel;

            switch (mCurrentHlIndex) {
                case 0:
                    // highlighting top digit
                    HlKey = String.valueOf(mNumberCode);
                    break;
                case 1:
                    // highlighting MSB char
                    HlKey = s.substring(0, 1);
                    break;
                case 2:
                    // highlighting second char
                    HlKey = s.substring(1, 2);
                    break;
                case 3:
                    // highlighting LSB char
                    if (s.length() == 3) {
                        HlKey = s.substring(2, 3);

                    } else {
                        HlKey = s.substring(3, 4);
                    }
                    break;
                case 4:
                    HlKey = s.substring(2, 3);
                    break;
            } // end of switch
            return HlKey;
        }
    }
}
