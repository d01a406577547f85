package com.motorola.inputmethod.stroke;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import java.util.List;
import java.util.Map;

/**
 * Abstract class representing a VoiceKeyboardManager.
 * 
 * A concrete implementation is responsible for communicating with different
 * recognition engines (e.g. Vlingo, Google Speech, etc) under the same user interface.
 * 
 */
public abstract class VoiceKeyboardManager {

    static final String TAG = "###### VoiceKeyboardManager ######";
    static final boolean DEBUG = false;
    static final String PACKAGE_NAME_VLINGO = "com.vlingo.client";
    static final String PACKAGE_NAME_GOOGLE = "com.google.android.voicesearch";
    private static final String IME_OPTION_NO_MICROPHONE = "nm";
    /**
     * Engine ids. They share values with the status codes below but are kept separately in
     * mEngineId.
     */
    static final int VLINGO = 0;
    static final int GOOGLE = 1;
    /**
     * Status codes held in mCurrentStatus. Anything but IDLE counts as active, ERROR included.
     */
    static final int IDLE = 0;
    static final int INITIALIZING = 1;
    static final int LISTENING = 2;
    static final int ANALYZING = 3;
    static final int ERROR = 4;
    private static final String DEFAULT_LOCALE = "en_US";
    private int mEngineId = -1;
    protected StrokeIME mContext = null; // context of IME service
    protected View mVoiceKeyboardView = null; // root view of the voice keyboard
    
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread builds
     * the manager.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    protected boolean mIsErrorMessageShown = false; // whether any error message is shown or not
    /**
     * Clears the error state and returns to IDLE in one step, so isActive becomes false again.
     */
    protected Runnable mHideErrorMessageRunnable = new Runnable() {
        @Override
        public void run() {
            hideVoiceKeyboard();
            mIsErrorMessageShown = false;
            mCurrentStatus = IDLE;
        }
    };
    protected VoiceInputListener mVIListener = null; // listener which will be notified by VoiceKeyboardManager
    
    private PopupWindow mWindow = null; // window used to show the input view
    protected boolean mIsVoiceKeyboardShown = false; // whether the input view is currently shown
    /**
     * Set only when showVoiceKeyboard had to show the input window itself; hideVoiceKeyboard then
     * hides it again.
     */
    private boolean mHasBroughtUpInputWindow = false; // whether the input window has just been brought up to show the voice keyboard
    protected boolean mSpeechEnded = false;
    protected int mCurrentStatus = IDLE;
    protected int mErrorNo = 0;
    
    private String mLocale = null;
    
    //////////////////////////////////////////
    /////  Constructor
    //////////////////////////////////////////
    protected VoiceKeyboardManager(StrokeIME context, VoiceInputListener viListener, int engineId) {
        mContext = context;
        mVIListener = viListener;
        mEngineId = engineId;
        initPopupWindow(mContext);
    }
    
    ///////////////////////////////////////////////
    ///// Definition of the VoiceInputListener
    ///////////////////////////////////////////////
    /**
     * Interface for receiving result from engine
     */
    public interface VoiceInputListener {
        /**
         * Called with a single result
         * @param str - the result
         */
        void onVoiceResults(String str);
        /**
         * Called with the top results and their alternatives
         * @param topStrList - list of the top results
         * @param alternatives - alternatives for those top results
         */
        void onVoiceResults(List<String> topStrList, Map<String, List<CharSequence>> alternatives);
    }
    
    ///////////////////////////////////////////
    ///// Abstract methods
    ///////////////////////////////////////////
    /**
     * Helper method to decide whether the given FieldContext is in the black list or not.
     * (i.e. Voice is not allowed to be used in such input field.)
     * @param fieldContext - the input field
     * @return true if the input field is in the black list (i.e. Voice IME button should not be shown)
     */
    abstract public boolean isBlacklistedField(FieldContext fieldContext);
    
    /**
     * Starts the voice recognition engine (e.g. Google Speech, Vlingo, etc).
     * @param fieldContext - the input information
     */
    abstract public void startRecognition(FieldContext fieldContext);
    
    /**
     * Helper method to decide whether the voice recognition engine is available or not
     * @param context - the Context to be used.
     * @return true if the voice recognition engine is available and ready to be used.
     */
    abstract public boolean isRecognitionAvailable(Context context);
    
    /**
     * Method to create the voice keyboard view
     * @return the root view of the voice keyboard
     */
    abstract protected View createVoiceKeyboardView();
    /**
     * Helper method to map the error number to the string ID of its message
     * @param errorNumber - the error number
     * @return String ID of the error message
     */
    abstract protected int getErrorStringId(int errorNumber);
    /**
     * Method to display the error message
     * @param strMessage - content of the error message
     */
    abstract protected void showErrorMessage(CharSequence strMessage);
    
    //////////////////////////////////////////
    /////  Miscellaneous helper methods
    //////////////////////////////////////////
    
    static public VoiceKeyboardManager getInstanceByEngineId(StrokeIME context, VoiceInputListener viListener, int engineId) {
        return GoogleVoiceManager.getInstance(context, viListener);
    }
    
    /**
     * Clipping is disabled so the popup may extend past the screen edges. INPUT_METHOD_NOT_NEEDED
     * keeps the popup from interacting with the input method window.
     */
    protected void initPopupWindow(Context context) {
        mWindow = new PopupWindow(context);
        mWindow.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setClippingEnabled(false);
        mWindow.setBackgroundDrawable(null);
        mWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
    }
    
    /**
     * Helper method to retrieve the engine ID of this VoiceKeyboardManager object (either VLINGO or GOOGLE)
     * @return the engine ID (VLINGO, GOOGLE, ...etc)
     */
    public int getEngineId() {
        return mEngineId;
    }
    
    /**
     * Helper method to update the locale (this will be used by speech engine)
     * @param locale - the new locale
     */
    public void updateLocale(String locale) {
        if (null != locale) {
            mLocale = locale;
        } else {
            mLocale = DEFAULT_LOCALE;
        }
    }
    
    /**
     * Helper method to retrieve the locale (this will be used by speech engine)
     * @return the current locale
     */
    public String getLocale() {
        return mLocale;
    }
    
    public boolean isVoiceKeyboardShown() {
        return mIsVoiceKeyboardShown;
    }
    
    //////////////////////////////////////////
    /////  Show/ Hide voice keyboard helper methods
    //////////////////////////////////////////
    
    public void onOrientationChanged() {
        hideVoiceKeyboard();
        mVoiceKeyboardView = null;
    }
    
    /**
     * Helper method to check this VoiceKeyboardManager object is active or not
     * @return whether this VoiceKeyboardManager object is active or not
     */
    public boolean isActive() {
        return (mCurrentStatus != IDLE);
    }
    
    /**
     * Method to perform necessary actions when the voice recognition engine is cancelled.
     */
    public void onCancel() {
        hideVoiceKeyboard();
        mCurrentStatus = IDLE;
    }
    
    /**
     * Method to perform necessary actions when the error occurs in the voice recognition engine.
     * @param errorNumber - the error number
     */
    public void onError(int errorNumber) {
        int nStringResourceId = getErrorStringId(errorNumber);
        showErrorMessage(mContext.getString(nStringResourceId));
        mCurrentStatus = ERROR;
        mErrorNo = errorNumber;
    }
    
    /**
     * Hides the voice keyboard, then drops references. Afterwards showVoiceKeyboard shows nothing
     * because mContext is null, though it still creates the view first.
     */
    public void onFinish() {
        hideVoiceKeyboard();
        mContext = null;
        mVoiceKeyboardView = null;
        mVIListener = null;
        mCurrentStatus = IDLE;
    }
    
    protected void onResume() {
        showVoiceKeyboard();
    }
    
    /**
     * Method to show the voice keyboard view
     * (shown in a popup window anchored to the InputArea view)
     */
    protected synchronized void showVoiceKeyboard() {
        boolean bValid = true; // whether the voice keyboard view could be shown
        final FrameLayout flInputWindow; // the InputArea view
        View voiceInputPanel = null; // root view (i.e. mVoiceKeyboardView) to be shown
        
        //1. Check whether the voice keyboard view could be shown or not
        if (mVoiceKeyboardView == null) {
            mVoiceKeyboardView = createVoiceKeyboardView(); //root view created
        }
        voiceInputPanel = mVoiceKeyboardView;
        if (mContext == null) {
            bValid = false; // in case IME service is already disconnected
        } else if (mIsVoiceKeyboardShown) {
            bValid = false; //already shown
        } else if (voiceInputPanel == null) {
            bValid = false; // in case voice keyboard view fails to construct
        }
        
        if (bValid) {
            //2. Actually show the voice keyboard view
            final Dialog dialogInputWindow = mContext.getWindow(); // container of the InputArea view
            // Make sure the input window is shown
            if (dialogInputWindow != null && dialogInputWindow.getWindow() != null
                    && (dialogInputWindow.getWindow().getDecorView() == null
                            || dialogInputWindow.getWindow().getDecorView().getVisibility() != View.VISIBLE)) {
                // CASE 1: The input window is not currently shown. We bring it up for space of InputArea
                dialogInputWindow.show();
                mHasBroughtUpInputWindow = true;
            } else {
                // CASE 2: The input window is already shown
                mHasBroughtUpInputWindow = false;
            }
            //Get the InputArea
            flInputWindow = (FrameLayout) mContext.getWindow().findViewById(
                    android.R.id.inputArea);

            //Show the view in the popup window at the bottom of the InputArea
            mWindow.setContentView(voiceInputPanel);
            // Measured without constraints, so the popup height is the view's natural height
            // rather than one imposed by a parent.
            voiceInputPanel.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int height = voiceInputPanel.getMeasuredHeight();

            mWindow.setHeight(height);
            // Spans the full display width, in line with the MATCH_PARENT layout mode set in
            // initPopupWindow.
            mWindow.setWidth(mContext.getResources().getDisplayMetrics().widthPixels);
            mWindow.showAtLocation(flInputWindow, Gravity.BOTTOM, 0, 0);
            
            mIsVoiceKeyboardShown = true;
        }
    }
    
    protected synchronized void hideVoiceKeyboard() {
        if (!mIsVoiceKeyboardShown) {
            return;
        }
        // The shown flag is cleared only when the popup is actually dismissed here.
        if (mWindow.isShowing() && mVoiceKeyboardView != null) {
            mWindow.dismiss();
            mIsVoiceKeyboardShown = false;
            
            // Restore the window to its original state.
            if (mHasBroughtUpInputWindow) {
                final StrokeIME context = mContext;
                // The input window is hidden again only when nothing else needs it: the input view
                // is not shown and a candidates area exists but is not visible. A missing window
                // counts as needed, so hide is never called on null.
                final boolean bShowInputCandidate = context.isInputViewShown() || context.getWindow() == null
                        || context.getWindow().findViewById(android.R.id.candidatesArea) == null // the candidates area might not be created
                        || context.getWindow().findViewById(android.R.id.candidatesArea).getVisibility() == View.VISIBLE;
                if (!bShowInputCandidate) {
                    mContext.getWindow().hide(); //hide the window if candidate view does not show
                }
            }
        }
    }
    
    /**
     * Uses the first child of the input area once it is visible and laid out. Before layout its
     * height is 0, so the dimension resource is used instead.
     */
    protected int getExpectedHeight() {
        final int nExpectedHeight; // the expected height of the voice keyboard view
        //Examine the height of the Input View. If empty, we put in the default value
        final FrameLayout flInputArea = 
            (FrameLayout) mContext.getWindow().findViewById(android.R.id.inputArea);
        final View viewInputView = flInputArea.getChildAt(0);
        if (viewInputView != null && viewInputView.getVisibility() == View.VISIBLE &&
                viewInputView.getHeight() > 0) {
            nExpectedHeight = viewInputView.getHeight();
        } else {
            nExpectedHeight =  mContext.getResources().getDimensionPixelSize(R.dimen.voice_keyboard_height);
        }
        
        return nExpectedHeight;
    }
    
}
