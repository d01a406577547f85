/*
 * Stroke-based Chinese input method service. Key presses arrive at onKey. On keyboard 512, stroke
 * keys build a raw composition in mStrokes, and mFloatingContainer shows it as glyphs in a popup
 * above the candidate bar. Each change reruns a StrokeDictionary search, which fills the candidate
 * bar and a radical (BuShou) strip. Picking a candidate commits it, trims the strokes it covers
 * and shows follow-on suggestions from Suggest. clearState tears the composition down and is
 * called on configuration changes, window hiding, keyboard switches and end of input. Voice
 * results come through mHandler as composing text until committed, and a second comma within 800
 * ms becomes a full stop.
 */
package com.motorola.inputmethod.stroke;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.util.PrintWriterPrinter;
import android.util.Printer;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.motorola.inputmethod.base.MIMSBase;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stroke keyboard implementation.
 */
public class StrokeIME extends MIMSBase implements KeyboardBaseView.OnKeyboardActionListener,
        VoiceKeyboardManager.VoiceInputListener, PredictionContainerCallback,
        ExpandablePredictionViewContainerCallback {
    static final boolean DEBUG = false;
    static final boolean TRACE = false;
    static final String TAG = "StrokeIME";

    static final int FREQUENCY_FOR_AUTO_ADD = 250;
    static final int FREQUENCY_FOR_PICKED = 3;
    static final int FREQUENCY_FOR_TYPED = 1;

    static final int KEY_META_STATE_LOCKED = 2;

    /**
     * Upper bound on the prefix handed to Suggest: a picked word shorter than this is extended
     * with Chinese characters read back from before the cursor until the total reaches 7.
     */
    static final int MAX_PREFIX_LENGTH = 7;
    /**
     * Glyphs for the stroke keys, indexed by key code minus STROKES_CODE_OFFSET, so codes 49 to 54
     * map to indices 0 to 5. The last entry, from code 54, is the wildcard that updateCandidates
     * treats specially.
     */
    static final char[] STROKES = new char[] { '一', '丨', '丿', '丶', '乛', '?' };
    /**
     * Modification of the key code from framework.
     */
    static final int STROKES_CODE_OFFSET = 49;// 1

    /**
     * Cap on hanzi in one composition: handleStroke drops a separator once mInputHanZiCount
     * reaches 9, so no tenth hanzi can be begun.
     */
    static final int MAX_INPUT_HANZI = 9;
    private AudioManager mAudioManager;
    private final float FX_VOLUME = 1.0f;
    /**
     * True whenever the ringer is not in normal mode; refreshed by mReceiver and checked before
     * every key click sound.
     */
    private boolean mSilentMode;

    private boolean mCapsLock;
    private boolean mPredictionOn;
    private boolean mCompletionOn;
    private int mCorrectionMode;
    private boolean mAutoCorrectOn;
    private boolean mAutoSpace;
    private boolean mSoundOn;
    private boolean mVibrateOn;
    private Vibrator mVibrator;
    /**
     * Set after a candidate covering the whole composition is committed by click or space, meaning
     * the candidate bar now holds follow-on suggestions; backspace and clearState clean that bar
     * and clear the flag.
     */
    private boolean mPredicting;
    // For voice
    boolean mVoiceInputHighlighted;
    private String mWordSeparators;
    private String mSentenceSeparators;
    private long mVibrateDuration;
    private CompletionInfo[] mCompletions;
    private int mDeleteCount;
    /**
     * Id of the layout last accepted by mKeyboardSwitcher. Strokes are composed only while it is
     * 512, and handleShiftKey derives the next id from it by adding or subtracting one.
     */
    private int mKeyboard;
    private CandidateViewContainer mCandidateViewContainer;
    private View mInputView = null;
    private LatinKeyboardView mKeyboardView = null;
    /**
     * Popup that shows the displayed strokes of the composition; updateFloatingWindow places it
     * just above the candidate bar.
     */
    private PopupWindow mFloatingWindow;
    private ComposingView mFloatingContainer;
    private AlertDialog mOptionsDialog;
    /**
     * Strip of radical suggestions for the hanzi being composed, shown only while that hanzi has
     * no record in mSelectedBuShous.
     */
    private ExpandablePredictionViewContainer mBuShouContainer = null;
    /**
     * Raw key codes of the composition: stroke codes 49 to 54, with a quote character between
     * hanzi. mFloatingContainer holds the matching display text, where glyphs and chosen radicals
     * stand in for codes, and the two are edited together.
     */
    private StrokeComposer mStrokes = new StrokeComposer();
    private StrokeDictionary mDictionary = null;
    /**
     * Number of hanzi begun, counted when the first stroke arrives at the start or right after a
     * quote.
     */
    private int mInputHanZiCount = 0;// input hanzi count
    static final boolean STROKE_DEBUG = DEBUG || false;
    private Suggest mSuggest = null;
    protected boolean mIsHardKeyEvent = false;
    protected KeyEvent mHardKeyEvent = null;
    // no separator pending
    private int mPendingSeperator = -Character.MAX_VALUE;
    private boolean mSupportHapticFeedback = true;
    /**
     * Raised by handleStroke when a hanzi is begun; clearState does its full reset of strokes,
     * dictionary, radicals and popup only while this is true.
     */
    private boolean mNeedClearState = false;
    /**
     * Measures the 800 ms window after a comma in which a second comma is turned into a full stop.
     */
    protected commaChangeTimer mCommaChangeTimer = new commaChangeTimer();
    /**
     * Applies layout ids to the keyboard view; its input view is set in onCreateInputView.
     */
    KeyboardSwitcher mKeyboardSwitcher;

    /**
     * Voice
     */
    // alternative speech input method keys
    private static final String PREF_ENABLE_VOICE_INPUT = "voice_dictation_key";

    /**
     * Voice dictation setting read by loadVoiceEngineId; the voice key is offered only when this
     * and mEnableVoiceButton are both true.
     */
    private boolean mEnableVoiceInput = true;
    // Local settings for voice input
    public static final String DEFAULT_VOICE_INPUT_SUPPORTED_LOCALES = "en en_US en_GB en_AU en_CA en_IE en_IN en_NZ en_SG en_ZA zh_CN zh_TW ";
    public static final String LATIN_IME_VOICE_INPUT_SUPPORTED_LOCALES = "latin_ime_voice_input_supported_locales";
    /**
     * Persisted first-use flags; startListening shows the warning dialog while either relevant
     * flag is still false.
     */
    private boolean mHasUsedVoiceInput;
    private boolean mHasUsedVoiceInputUnsupportedLocale;

    /**
     * True while a voice start came from the hardware voice key. It selects the input area's
     * window token for the dialog and for the retry in startListening, and is cleared once
     * listening starts or the dialog is cancelled.
     */
    private boolean usedHKBVoiceButton = false;
    private int mPreShiftState = 0;
    private static final String PREF_HAS_USED_VOICE_INPUT = "has_used_voice_input";
    
    /**
     * Editor private option that hides the voice button, matched only when it equals the whole
     * privateImeOptions string.
     */
    private static final String IME_OPTION_NO_MICROPHONE = "nm";
    private AlertDialog mVoiceWarningDialog;

    static final boolean VOICE_INSTALLED = true;

    /**
     * Message that carries one recognised string to mHandler.
     */
    private static final int MSG_HANDLE_RESULTS = 4;
    /**
     * Locale string sent to recognition, set by updateVoiceLocale to the China locale or otherwise
     * the Taiwan one.
     */
    private String mInputLocale;
    private VoiceKeyboardManager mVoiceKeyboardManager;

    /**
     * -1 when no voice engine can be used; set by loadVoiceEngineId on each voiceResume.
     */
    private int mVoiceEngineId;

    private static final String PREF_HAS_USED_VOICE_INPUT_UNSUPPORTED_LOCALE =
            "has_used_voice_input_unsupported_locale";
    private boolean mLocaleSupportedForVoiceInput;

    /**
     * Result of shouldShowVoiceButton for the current editor; passed with mEnableVoiceInput on
     * every keyboard switch.
     */
    private boolean mEnableVoiceButton;

    // Whether the last key pressed was the comma key
    private boolean mHasCommaPrevious = false;

    /**
     * Radical chosen for one hanzi, kept one per hanzi in mSelectedBuShous. An entry with code 0
     * and null strings is a placeholder that handleStroke adds when a quote closes a hanzi for
     * which no radical was chosen.
     */
    static class SelectedBuShouInfo {
        int code = 0;
        char character;
        /** The full BuShou strokes. */
        String fullStrokes = null;
        /** The BuShou strokes before the selected one. It will be used when user presses DEL key
         *  backwards and the last BuShou should not being deleted. */
        String strokesBeforeSelected = null;
        /** The BuShou strokes displayed on the screen before the selected one. It will be used
         *  when user presses DEL key backwards and the last BuShou should not being deleted. */
        String strokesDisplayedBeforeSelected = null;

        public SelectedBuShouInfo(int bushou_code, char bushou_character,
                String bushou_full_strokes, String strokes_before_selected,
                String strokes_displayed_before_selected) {
            code = bushou_code;
            character = bushou_character;
            fullStrokes = bushou_full_strokes;
            strokesBeforeSelected = strokes_before_selected;
            strokesDisplayedBeforeSelected = strokes_displayed_before_selected;
        }
    }

    private SelectedBuShouInfo mSelectedBuShou = null;
    /**
     * Radical records in hanzi order, entry i for hanzi i. A size below mInputHanZiCount means the
     * current hanzi has no record yet, which is what makes updateBuShouContainer offer radicals;
     * the list is also passed to every dictionary search.
     */
    private ArrayList<SelectedBuShouInfo> mSelectedBuShous =
            new ArrayList<SelectedBuShouInfo>();

    /**
     * Applies voice results on the main thread; any other queued result message is dropped first,
     * so only this result is applied.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HANDLE_RESULTS:
                    mHandler.removeMessages(MSG_HANDLE_RESULTS);
                    handleVoiceResults((String)msg.obj);
                    break;
            }
        }
    };

    // Refreshes the silent mode state when the ringer mode changes
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateRingerMode();
        }
    };

    public StrokeIME() {
        super();
    }

    /**
     * Suggest must exist before updateDictPreference runs, because it pushes the locale preference
     * into both Suggest and the dictionary. The ringer receiver registered here is unregistered in
     * onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        initSuggest();
        mKeyboardSwitcher = new KeyboardSwitcher(this);
        mDictionary = new StrokeDictionary(this, R.raw.stroke);
        updateDictPreference(getResources().getConfiguration());
        mVibrateDuration = getImeCfgInt(SETTINGS.VIBRATE_DURATION);
        mSupportHapticFeedback = supportHapticFeedback();

        if (supportCandybar()) {
            InputMode.setCandybar();
        }
        InputMode.setActivatedChineseInputName(getChineseInputName());
        IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        registerReceiver(mReceiver, filter);
        mWordSeparators = getResources().getString(R.string.word_separators);
    }

    /**
     * Traditional characters are preferred for the Taiwan locale and for zh_HK and zh_MO: Suggest
     * gets true and the dictionary gets 1; every other locale gives false and 0.
     */
    private void updateDictPreference(Configuration config) {
        boolean tcPreferred = config.locale.equals(Locale.TRADITIONAL_CHINESE) ||
                "zh_HK".equals(config.locale.toString()) || "zh_MO".equals(config.locale.toString());
        mSuggest.updateTcPreference(tcPreferred);
        mDictionary.updateHanZiPreference(tcPreferred ? 1 : 0);
    }

    /**
     * Creates the follow-on suggestion engine with the user dictionary attached.
     */
    private void initSuggest() {
        mSuggest = new Suggest(this);
        mSuggest.init();
        mSuggest.setUserDictionary(UserDictionary.getInstance(this));
    }

    /**
     * Releases Suggest, the dictionary and the voice manager before detaching the keyboard view,
     * so the view no longer calls back into this service.
     */
    @Override
    public void onDestroy() {
        if (mSuggest != null) {
            mSuggest.close();
        }
        if (mDictionary != null) {
            mDictionary.close();
        }
        if (mVoiceKeyboardManager != null) {
            mVoiceKeyboardManager.onFinish();
        }
        unregisterReceiver(mReceiver);
        super.onDestroy();
        resetOnDestroyForGC();
    }
    
    /**
     * The status icon is shown only while a hardware keyboard is exposed.
     */
    private void showInputStatusIcon(Configuration conf) {
        if(conf.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            showStatusIcon(R.drawable.ime_en);
        } else {
            hideStatusIcon();
        }        
    }

    /**
     * Dismisses key popups and drops the composition before the views change. It then commits any
     * pending voice text and reapplies the traditional or simplified preference for the new
     * locale.
     */
    @Override
    public void onConfigurationChanged(Configuration conf) {
        if (mKeyboardView != null) {
            mKeyboardView.dismissPopup();
        }
        clearState();
        showInputStatusIcon(conf);
        voiceCommit();
        updateDictPreference(conf);
        super.onConfigurationChanged(conf);
    }

    /**
     * Inflates a fresh layout on each call. The old keyboard view is unhooked first so it stops
     * reporting keys here. The radical strip reports picks to this service, and the keyboard
     * starts on id 512, the only id under which onKey composes strokes.
     */
    @Override
    public View onCreateInputView() {
        SkbPool skbPool = SkbPool.getInstance(); // initialize the SkbPool
        assert (skbPool != null);

        if (mKeyboardView != null) {
            mKeyboardView.setOnKeyboardActionListener(null);
            mKeyboardView.setInputMethodService(null);
        }

        FrameLayout container = (FrameLayout)getLayoutInflater().inflate(R.layout.input,
                null);
        mInputView = container;
        mBuShouContainer = (ExpandablePredictionViewContainer)
                container.findViewById(R.id.predictions_container);
        mBuShouContainer.initViews();
        mBuShouContainer.setCallback(this);

        InputMode.setItapStatus(getItapStatus());
        mKeyboardView = (LatinKeyboardView)container.findViewById(R.id.keyboardView);
        if (mKeyboardView != null) {
            mKeyboardView.setOnKeyboardActionListener(this);
            mKeyboardView.setInputMethodService(this);
            mKeyboardSwitcher.setInputView(mKeyboardView);
            switchKeyboard(512);
        }

        return container;
    }

    /**
     * Fullscreen only in landscape; a missing Resources or Configuration counts as not fullscreen.
     */
    @Override
    public boolean onEvaluateFullscreenMode() {
        boolean fullscreenmode = false;
        Resources res = getResources();
        if (res != null) {
            Configuration cfg = res.getConfiguration();
            if ((cfg != null)
                    && (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                fullscreenmode = true;
            }
        }
        return fullscreenmode;
    }

    /**
     * Builds the candidate bar and the floating stroke popup together. The popup is anchored to
     * this bar, so updateFloatingWindow and clearState depend on this having run. The popup never
     * takes input-method focus, and the bar stays hidden until updateCandidates shows it.
     */
    @Override
    public View onCreateCandidatesView() {
        LayoutInflater li = getLayoutInflater();
        CandidateViewContainer candidateViewConatiner =
                (CandidateViewContainer)li.inflate(R.layout.candidates_container,
                        null);
        candidateViewConatiner.setMode(true);
        candidateViewConatiner.initViews();
        candidateViewConatiner.setCallback(this);
        mCandidateViewContainer = candidateViewConatiner;
        mFloatingContainer =
                (ComposingView)li.inflate(R.layout.floating_container, null);
        mFloatingWindow = new PopupWindow(this);
        mFloatingWindow.setClippingEnabled(false);
        mFloatingWindow.setBackgroundDrawable(null);
        mFloatingWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        mFloatingWindow.setContentView(mFloatingContainer);
        setCandidatesViewShown(false);
        return candidateViewConatiner;
    }

    @Override
    public void onStartInput(EditorInfo editorInfo, boolean restarting) {
        super.onStartInput(editorInfo, restarting);
        InputMode.setItapStatus(getItapStatus());
    }

    /**
     * Settings load before voiceResume so the voice flags it reads are current. The keyboard
     * switcher then gets the combined voice flag that every later switchKeyboard also passes.
     */
    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        Log.d("Jiahao","onStartInputView called!!!");
        loadSettings();
        voiceResume(attribute);
        InputMode.setItapStatus(getItapStatus());
        mKeyboardSwitcher.setImeOptions( mEnableVoiceButton && mEnableVoiceInput);
        Resources res = getResources();
        if (res != null) {
            Configuration conf = res.getConfiguration();
            showInputStatusIcon(conf);
        }
    }

    /**
     * Ends input by clearing the composition, closing the keyboard, committing pending voice text
     * and cancelling a shown voice keyboard.
     */
    @Override
    public void onFinishInput() {
        super.onFinishInput();
        onFinishInputView(true);
        voiceCommit();
        voiceCancel();
        hideStatusIcon();
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        clearState();
        if (mKeyboardView != null) {
            mKeyboardView.closing();
        }
    }

    /**
     * Voice text still highlighted when the window hides is committed so it is not left as
     * composing text.
     */
    @Override
    public void onWindowHidden() {
        clearState();
        if (mVoiceInputHighlighted) {
            commitVoiceInput();
        }
        super.onWindowHidden();
    }

    /**
     * Dismisses an open options dialog so it does not stay up after the keyboard window.
     */
    @Override
    public void hideWindow() {
        if (mOptionsDialog != null && mOptionsDialog.isShowing()) {
            mOptionsDialog.dismiss();
            mOptionsDialog = null;
        }
        super.hideWindow();
    }

    @Override
    public void onDisplayCompletions(CompletionInfo[] completions) {
    }

    @Override
    public void setCandidatesViewShown(boolean shown) {
        super.setCandidatesViewShown(shown);
    }

    /**
     * Outside fullscreen, the content inset is set to the visible top, so the app's content area
     * ends where the visible input area begins.
     */
    @Override
    public void onComputeInsets(InputMethodService.Insets outInsets) {
        super.onComputeInsets(outInsets);
        if (!isFullscreenMode()) {
            outInsets.contentTopInsets = outInsets.visibleTopInsets;
        }
    }

    /**
     * Maps hardware keys to the codes onKey expects: delete to -5, space and enter to their
     * characters, D-pad centre to -100 (a separator that types nothing), and any other key to its
     * Unicode character.
     */
    private void handleDeviceKey(int keyCode, KeyEvent event) {
        int[] codes = new int[1];
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            codes[0] = -5;
        } else if (keyCode == KeyEvent.KEYCODE_SPACE) {
            codes[0] = ' ';
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
            codes[0] = '\n';
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            codes[0] = -100;
        } else {
            codes[0] = event.getUnicodeChar();
        }
        onKey(codes[0], codes);
    }

    /**
     * Back drops the composition before normal handling. Key code 1000, the hardware voice key,
     * starts voice input and reports the key as handled only when an editor accepts text.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                clearState();
                return super.onKeyDown(keyCode, event);
            case 1000: // hardware voice key
                return handleVoice();
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Shows the input window when neither it nor the voice keyboard is showing. Listening then
     * starts 10 ms later, and because usedHKBVoiceButton is set, startListening keeps retrying
     * until the input area has a window token.
     */
    private boolean handleVoice() {
        usedHKBVoiceButton = true;

        if (getWindow() != null && !getWindow().isShowing()
                && (mVoiceKeyboardManager == null
                || !mVoiceKeyboardManager.isVoiceKeyboardShown())) {
            getWindow().show();
        }

        boolean isInputEditor = false;
        EditorInfo ei = getCurrentInputEditorInfo();
        if (ei != null && ei.inputType != InputType.TYPE_NULL) {
            isInputEditor = true;
        }
        if (isInputEditor) {
            // The delay lets the window just shown above get attached before startListening looks
            // for its token.
            mHandler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    startListening();
                }
            }, 10);
        }
        return isInputEditor;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    public boolean addWordToDictionary(String word) {
        return true;
    }

    @Override
    public void setInputMode(String language) {
    }

    // Implementation of KeyboardViewListener
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // any key other than the comma key ends the comma-to-period window
        if (primaryCode != -2009) {
            // The comma window is closed before dispatch so handleComma sees mHasCommaPrevious
            // only when the immediately previous key was also a comma.
            mHasCommaPrevious = false;
            mCommaChangeTimer.removeTimer();
        }

        // Negative codes are function keys. Codes -2001, KEY.LANGUAGE, -199, -113, -112 and -31
        // are consumed with no action. Any code not listed goes to default, where it composes a
        // stroke only on keyboard 512 and only if isValidStroke accepts it; anything else,
        // including a quote on another keyboard, is handled as a separator.
        switch (primaryCode) {
            case -2009:
                handleComma();
                break;
            case -2005:
                switchKeyboard(36864);
                break;
            case -2004:
                switchKeyboard(5);
                break;
            case -2003:
                switchKeyboard(4096);
                break;
            case -2002:
            case -2:
                switchKeyboard(12288);
                break;
            case -2001:
            case KEY.LANGUAGE:
            case -199:
            case -113:
            case -112:
            case -31:
                break;
            case -291:
                startListening();
                break;
            case -280:
                switchKeyboard(512);
                break;
            case -111:
                popupInputModeDlg();
                break;
            case KEY.SWITCH:
                switchInputMethod(IMID.SWITCH);
                break;
            case -100:
                handleSeparator(primaryCode);
                break;
            case -35:
                switchInputMethod(IMID.SYMBOL_PAGE);
                break;
            case -34:
                switchInputMethod(IMID.NUMERIC);
                break;
            case -32:
                switchInputMethod(InputMode.getItapStatus() ? IMID.BELLPAD_ITAP : IMID.BELLPAD_TAP);
                break;
            case -5:
                handleBackspace();
                mDeleteCount++;
                break;
            // The close key is ignored while the options dialog is showing.
            case -3:
                if ((mOptionsDialog == null) || (!mOptionsDialog.isShowing())) {
                    handleClose();
                }
                break;
            case -1:
                handleShiftKey();
                break;
            default:
                // Pending voice text is committed first so the typed key lands after it.
                voiceCommit();
                if (mKeyboard == 512 && isValidStroke(primaryCode))
                    handleStroke(primaryCode, keyCodes);
                else
                    handleSeparator(primaryCode);
                break;
        }
    }

    /**
     * Cycle shift state by calling mKeyboardSwitcher
     */
    private void handleShiftKey() {
        // Only ids 12288 and 4096 step up by one, and only 28672 and 20480 step down by one; on
        // any other id shift does nothing.
        if (mKeyboard == 12288 || mKeyboard == 4096) {
        	switchKeyboard(mKeyboard + 1);
        } else if (mKeyboard == 28672 || mKeyboard == 20480) {
        	switchKeyboard(mKeyboard - 1);
        }
    }

    /**
     * mKeyboard changes only when the switcher accepts the id, but the composition is cleared in
     * every case so no strokes carry over to another layout.
     */
    private void switchKeyboard(int keyboard) {
    	if (mKeyboardSwitcher.setKeyboard(keyboard, mEnableVoiceButton && mEnableVoiceInput))
    		mKeyboard = keyboard;
        clearState();
    }

    /**
     * Backspace has three cases: drop uncommitted voice text, edit the stroke composition, or,
     * with no composition, clean any follow-on suggestions and send a real delete key to the
     * editor.
     */
    private void handleBackspace() {

        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            if (mVoiceInputHighlighted) {
                revertVoiceInput();
            } else if (mStrokes.size() > 0) {
                // The display can end in a radical glyph rather than a stroke; deleting that
                // undoes the whole radical choice instead of one stroke.
                String fullDisplayedStrokes = mFloatingContainer.getComposingText();
                char lastDisplayedStroke = fullDisplayedStrokes.charAt(fullDisplayedStrokes
                        .length() - 1);
                if (!isDisplayedStroke(lastDisplayedStroke)) {
                    revertLastBuShou();
                    updateCandidates(0);
                } else {
                    // The separator index is taken before the delete. Afterwards it equals the new
                    // size when the deleted key was the trailing quote (12' becomes 12, index 2,
                    // size 2). It equals size minus one when the deleted stroke was the only one
                    // after the quote (1'2 becomes 1', index 1, size 2), so that hanzi is no
                    // longer begun.
                    int lastSeparatorIndex = mStrokes.getTypedWord().toString().lastIndexOf('\'');
                    mStrokes.deleteLast();
                    int strokeCount = mStrokes.size();
                    // Removing a trailing quote also drops the placeholder record it added; a
                    // record for a chosen radical is kept.
                    if (lastSeparatorIndex == strokeCount
                            && mSelectedBuShous.get(mInputHanZiCount - 1).code == 0) {
                        // delete the candidate stroke
                        mSelectedBuShous.remove(mInputHanZiCount - 1);
                    }
                    // The hanzi whose strokes were just emptied no longer counts, and its radical
                    // strip is hidden.
                    if (lastSeparatorIndex == strokeCount - 1 && mInputHanZiCount > 0) {
                        // delete the ' character
                        mInputHanZiCount--;
                        if (mBuShouContainer != null
                                && mBuShouContainer.getVisibility() == View.VISIBLE) {
                            mBuShouContainer.setVisibility(View.INVISIBLE);
                        }
                    }
                    if (strokeCount > 0) {
                        // if the stroke is not part of a hanzi candidate,
                        // update the candidate container. Also when user is
                        // switching among sub word candidates, current word
                        // candidates haven't being generated, so it should be
                        // updated
                        if (lastSeparatorIndex != strokeCount
                                || mSelectedBuShous.size() < mInputHanZiCount) {
                            updateCandidates(0);
                        }
                        // update the floating window
                        mFloatingContainer.deleteAt(mFloatingContainer.getComposingText()
                                .length() - 1);
                        updateFloatingWindow();
                    } else {
                        clearState();
                    }
                }
            } else {
                if (mPredicting) {
                    // first delete the prediction suggestion.
                    mCandidateViewContainer.clean();
                    mPredicting = false;
                }
                // With no composition, the delete goes to the editor as a real key event.
                sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
            }
        }
    }

    /**
     * Revert the last selected BuShou. BuShou code hasn't been recorded because a simple del
     * will only revert to the last part of the input stroke code corresponding to current
     * selected BuShou
     */
    private boolean revertLastBuShou() {
        boolean reverted = false;
        // Acts only when the current hanzi has a record; otherwise it returns false and changes
        // nothing. The trailing display character, the radical glyph, is swapped back for the
        // glyphs shown before the radical was picked. The raw strokes after the last quote are
        // then replaced with the strokes typed before the pick.
        if (mInputHanZiCount == mSelectedBuShous.size()) {
            String fullDisplayedStrokes = mFloatingContainer.getComposingText();
            if (fullDisplayedStrokes == null || fullDisplayedStrokes.length() < 1) {
                return reverted;
            }
            SelectedBuShouInfo BuShouInfo = mSelectedBuShous.get(mInputHanZiCount - 1);

            // revert the composition strokes
            fullDisplayedStrokes = fullDisplayedStrokes.substring(0,
                    fullDisplayedStrokes.length() - 1);
            fullDisplayedStrokes += BuShouInfo.strokesDisplayedBeforeSelected;
            mFloatingContainer.setComposingText(fullDisplayedStrokes);
            updateFloatingWindow();

            String fullRealStrokes = mStrokes.getTypedWord().toString();

            // revert all strokes for the current Hanzi
            int realCurHanZiStart = fullRealStrokes.lastIndexOf('\'');
            // Counts the raw strokes after the last quote; for 12'345 that is 6 - 2 - 1 = 3. With
            // no quote, lastIndexOf gives -1 and the whole word is removed.
            int strokeToDelete = fullRealStrokes.length() - realCurHanZiStart - 1;
            while (strokeToDelete-- > 0) {
                mStrokes.deleteLast();
            }
            // re-insert the strokes before the BuShou being selected
            String originalStrokes = BuShouInfo.strokesBeforeSelected;
            for (int i = 0; i < originalStrokes.length(); i++) {
                // Each stored character becomes a one-byte code, the same form handleStroke adds.
                byte[] codes = {
                    (byte)(originalStrokes.charAt(i))
                };
                mStrokes.add(codes[0], codes);
            }
            mSelectedBuShous.remove(BuShouInfo);
            reverted = true;
        }

        return reverted;
    }

    /**
     * Appends one key to the composition. A stroke code maps to its glyph. A quote closes the
     * current hanzi, but it is dropped when no hanzi is open (empty composition or last key
     * already a quote) or when the 9-hanzi cap is reached. The first stroke at the start or after
     * a quote begins a new hanzi.
     */
    private void handleStroke(int primaryCode, int[] keyCodes) {
        int size = mStrokes.size();
        boolean isStartingNewHanzi = false;
        if (size == 0 || mStrokes.getCodesAt(size - 1)[0] == '\'') {
            isStartingNewHanzi = true;
        }
        
        boolean isSeperator = (primaryCode == '\'');
        String newComposing;
        if (!isSeperator) {
        	int strokeIndex = primaryCode - STROKES_CODE_OFFSET;
        	// Guards the STROKES lookup; codes 49 to 54 give indices 0 to 5.
        	if (strokeIndex >= STROKES.length) {
        		Log.e(TAG, "Wrong stroke!");
        		return;
        	}
        	newComposing = String.valueOf(STROKES[strokeIndex]);
        }
        else if (isStartingNewHanzi || mInputHanZiCount >= MAX_INPUT_HANZI) {
        	return;
        }
        else {
        	newComposing = String.valueOf((char)primaryCode);
        }
       
        // start comp or add the stroke specified by user
        mFloatingContainer.appendComposingText(newComposing);
        View candidateFrame = (View) (mCandidateViewContainer.getParent());
        if(candidateFrame!= null && candidateFrame.getVisibility() == View.GONE) {
            // the floating window is hidden by user, let's show it up again for any new input
            // need to update the floating window later to make appendComposingText effect since
            //shown window needs layout time 
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    updateFloatingWindow();
                }
            });
        } else {
            updateFloatingWindow();
        }
        
        // The flag tells the next clearState there is a composition to tear down.
        if (isStartingNewHanzi) {
        	mInputHanZiCount++;
            if (!mNeedClearState)
                mNeedClearState = true;
        }
        // The code is stored after the display is updated; the byte cast keeps the quote (39) and
        // codes 49 to 54 unchanged.
        byte[] codes = { (byte)primaryCode };
        mStrokes.add(primaryCode, codes);

        // For a stroke, the search offset is the first quote's index if that index is above 0,
        // else the last stroke's index. For example, 12'3 and 123 both give offset 2, and a lone 1
        // gives 0.
        if (primaryCode != '\'') {
            int separatorPos = mStrokes.getTypedWord().toString().indexOf('\'');
            int offset = (separatorPos > 0) ? separatorPos : mStrokes.size() - 1;
            updateCandidates(offset);
        } else {
            if(mBuShouContainer != null && mBuShouContainer.getVisibility() == View.VISIBLE)
                mBuShouContainer.setVisibility(View.INVISIBLE);
            // Add a candidate code for this hanzi
            if (mSelectedBuShous.size() < mInputHanZiCount) {
                mSelectedBuShous.add(new SelectedBuShouInfo(0, (char)0, null, null, null));
            }
        }
    }

    /**
     * Sizes the popup to the composing view's measured size and puts its bottom edge on the
     * candidate bar's top edge, at the bar's left, in window coordinates. The popup is shown on
     * first use and moved on later calls.
     */
    private void updateFloatingWindow() {
        mFloatingContainer.measure(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        mFloatingWindow.setWidth(mFloatingContainer.getMeasuredWidth());
        mFloatingWindow.setHeight(mFloatingContainer.getMeasuredHeight());
        int[] parentLocation = new int[2];
        mCandidateViewContainer.getLocationInWindow(parentLocation);
        if (!mFloatingWindow.isShowing()) {
            mFloatingWindow.showAtLocation(mCandidateViewContainer, Gravity.LEFT | Gravity.TOP,
                    parentLocation[0], parentLocation[1] - mFloatingWindow.getHeight());
        } else {
            mFloatingWindow.update(parentLocation[0], parentLocation[1] - mFloatingWindow.getHeight(),
                    mFloatingWindow.getWidth(), mFloatingWindow.getHeight());
        }
        mFloatingContainer.forceLayout();
    }

    /**
     * Searches with every raw code and the radical records, then shows the results with a
     * highlighted default and refreshes the radical strip.
     */
    private void updateCandidates(int offset) {
        int size = mStrokes.size();
        // Move the offset back to the first wildcard stroke before it
        byte[] codes = new byte[size];
        for (int i = 0; i < size; i++) {
            byte b = mStrokes.getCodesAt(i)[0];
            codes[i] = b;
            // Code 54 is the wildcard, and the offset moves back to the earliest one found before
            // it. For example, codes 49 54 50 39 51 with offset 3 end with offset 1.
            if (b == 54 && i < offset) {
                offset = i;
            }
        }
        mDictionary.search(codes, offset, mSelectedBuShous);
        mCandidateViewContainer.setHighlightDefault(true);
        // The dictionary itself serves as the candidate source once the search has filled it.
        mCandidateViewContainer.setSuggestions(mDictionary);
        setCandidatesViewShown(true);
        updateBuShouContainer();

    }

    /**
     * Fills and shows the strip only while the current hanzi lacks a record and the last search
     * returned radicals; every other case hides it.
     */
    private void updateBuShouContainer()
    {
        if (mSelectedBuShous.size() < mInputHanZiCount) {
            String[] BuShouCandidates = mDictionary.getResultBuShous();
            if (BuShouCandidates != null && BuShouCandidates.length > 0) {
                mBuShouContainer.setSuggestions(BuShouCandidates);
                if (mBuShouContainer.getVisibility() != View.VISIBLE) {
                    mBuShouContainer.setVisibility(View.VISIBLE);
                }
                return;
            }
        }
        if (mBuShouContainer.getVisibility() != View.INVISIBLE) {
            mBuShouContainer.setVisibility(View.INVISIBLE);
        }
    }

    // Implementation of KeyboardViewListener
    @Override
    public void onText(CharSequence text) {
        // Text from a multi-character key is committed directly; the stroke composition is left as
        // it is.
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.commitText(text, 1);
        }
    }

    /**
     * The work runs in one batch edit so the default candidate commit and the typed key reach the
     * editor as a single change. mPendingSeperator holds the key only during this call and is
     * reset to the sentinel before the batch ends.
     */
    private void handleSeparator(int primaryCode) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.beginBatchEdit();
        }
        mPendingSeperator = primaryCode;

        int cachedStrokeCount = mStrokes.size();
        int cachedHanZiCount = mInputHanZiCount;
        // The stroke and hanzi counts are read before selectDefault, so the decision below uses
        // the composition as it was when the key arrived.
        String defaultCandidate = mCandidateViewContainer.selectDefault();
        // while composing, space only selects the default candidate
        if (primaryCode >= 0 && ((cachedStrokeCount <= 0) || ((primaryCode != 32) &&
              (defaultCandidate != null) && (defaultCandidate.length() == cachedHanZiCount)))) {
            // Key codes below 0 (centre-select) are never typed. With no composition the key is
            // typed as is. While composing, space never types itself, and another key types only
            // when the default candidate has one character per input hanzi.
            sendKeyChar((char)primaryCode);
        }

        // Back to the sentinel, so later candidate taps count as direct picks.
        mPendingSeperator = -Character.MAX_VALUE;
        if (ic != null) {
            ic.endBatchEdit();
        }
    }

    /**
     * Hides the keyboard, then commits pending voice text and cancels a shown voice keyboard.
     */
    private void handleClose() {
        requestHideSelf(0);
        if (mKeyboardView != null) {
            mKeyboardView.closing();
        }
        voiceCommit();
        voiceCancel();
    }

    private boolean isPredictionOn() {
        return mPredictionOn;
    }

    /**
     * Builds the prefix for follow-on suggestions. For example, a picked 2-character word reads up
     * to 5 characters before the cursor and prepends them from nearest to farthest, stopping at
     * the first non-Chinese one, so at most 7 characters reach Suggest. The bar then shows these
     * without a highlighted default.
     */
    private void updateSuggestions(String selectedSuggestion) {
        if (mSuggest != null) {
        	// if suggestion is too short, get more words from before the cursor
            int prefixLength = selectedSuggestion.length();
            if (prefixLength < MAX_PREFIX_LENGTH) {
                InputConnection ic = getCurrentInputConnection();
                if (ic != null) {
                	// get some words before cursor
                	CharSequence sentenceSeq = ic.getTextBeforeCursor(MAX_PREFIX_LENGTH
                            - prefixLength, 0);
                	if (sentenceSeq != null) {
                    	for(int i = sentenceSeq.length(); i > 0; --i) {
                    		char c = sentenceSeq.charAt(i - 1);
                    		if (!isChineseCharacter(c)) break;
                    		selectedSuggestion = c + selectedSuggestion;
                    	}
                	}
                }
            }
            mCandidateViewContainer.setHighlightDefault(false);
            mCandidateViewContainer.setSuggestions(mSuggest.getProvider(selectedSuggestion));
        }
    }

    private void pickDefaultSuggestion() {
    }

    /**
     * Commits the given completion to the editor.
     */
    private void commitAppCompletionInfo(CompletionInfo ci) {
        if (ci != null) {
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
                ic.commitCompletion(ci);
            }
        }
    }

    /**
     * Commits a chosen candidate. With no strokes it is a follow-on suggestion: a direct pick
     * commits it and predicts again, while a pick during a separator key only cleans the bar. With
     * strokes, a candidate covering every hanzi ends the composition, and a shorter one picked by
     * click or space consumes that many leading hanzi and keeps composing the rest. A longer
     * candidate, or a shorter one during another separator, is ignored without committing.
     */
    @Override
    public void onCandidateSelected(int index, CharSequence candidate) {
        if (mCompletionOn && mCompletions != null && index >= 0 && index < mCompletions.length) {
            commitAppCompletionInfo(mCompletions[index]);
        } else if (candidate == null) {
            return;
        } else {
            if (mStrokes.size() == 0) {
                if (mPendingSeperator == -Character.MAX_VALUE)
                {
                    // Suggestions are computed before the commit, so the text read before the
                    // cursor does not yet include the candidate.
                    updateSuggestions(candidate.toString());
                    pickSuggestion(candidate);
                }
                else
                    mCandidateViewContainer.clean();
            } else {
                // pick the word, and update the prefix for composing
                int candidateLength = candidate.length();
                boolean isUserClickOrSpace = mPendingSeperator == -Character.MAX_VALUE
                        || mPendingSeperator == 32;
                // clearState must run before mPredicting is set, because its reset clears that
                // flag and cleans the bar.
                if (mInputHanZiCount == candidateLength) {
                    clearState();
                    if (isUserClickOrSpace)
                    {
                        mPredicting = true;
                        updateSuggestions(candidate.toString());
                    }
                } else {
                    if (mInputHanZiCount <= candidateLength || !isUserClickOrSpace) {
                        return;
                    }
                    // keep composing the hanzi not covered by the candidate
                    mInputHanZiCount -= candidateLength;
                    int i = 0;
                    for (i = 0; i < candidateLength; i++) {
                        mSelectedBuShous.remove(0);
                    }
                    String displayedStrokes = mFloatingContainer.getComposingText();
                    for (int count = candidateLength; count > 0; count--) {
                        int separatorIndex = displayedStrokes.indexOf('\'');
                        if (separatorIndex >= 0) {
                            displayedStrokes = displayedStrokes.substring(separatorIndex + 1);
                        }
                    }
                    mFloatingContainer.setComposingText(displayedStrokes);
                    updateFloatingWindow();
                    String[] inputStrokes = mStrokes.getTypedWord().toString().split("'");
                    int strokesAbandoned = 0;
                    for (i = 0; i < candidateLength; i++) {
                        strokesAbandoned += inputStrokes[i].length() + 1;
                    }
                    StrokeComposer remainedStrokes = new StrokeComposer();
                    for (i = strokesAbandoned; i < mStrokes.size(); i++) {
                        byte[] c = mStrokes.getCodesAt(i);
                        // The mask turns the stored byte back into a non-negative code.
                        remainedStrokes.add(c[0] & 0xFF, c);
                    }
                    mStrokes = remainedStrokes;
                    updateCandidates(0);
                }
                // The candidate is committed only after the composition has been trimmed or
                // cleared.
                pickSuggestion(candidate);
            }
        }
    }

    /**
     * Applies the chosen radical to the current hanzi, the part after the last quote. For example,
     * with radical strokes 123 and two typed glyphs, the display becomes the radical glyph and raw
     * code 3 is appended. With four typed glyphs, the display becomes the radical glyph followed
     * by the fourth glyph, and the raw strokes stay as typed. The record saves what was typed and
     * shown before, for revertLastBuShou.
     */
    @Override
    public void onPredictionSelected(int index, String str) {
        String fullBuShouStrokes = mDictionary.getBuShouStrokes(index);
        String fullDisplayedStrokes = mFloatingContainer.getComposingText();
        int displayedCurHanZiStart = fullDisplayedStrokes.lastIndexOf('\'');
        String displayedStrokesOfCurHanzi = fullDisplayedStrokes
                .substring(displayedCurHanZiStart + 1);
        String displayedStrokesOfBuShou;
        if (displayedStrokesOfCurHanzi.length() > fullBuShouStrokes.length()) {
            displayedStrokesOfBuShou = displayedStrokesOfCurHanzi.substring(0,
                    fullBuShouStrokes.length());
            fullDisplayedStrokes = fullDisplayedStrokes.substring(0, displayedCurHanZiStart + 1)
                    + str
                    + displayedStrokesOfCurHanzi.substring(fullBuShouStrokes.length());
        } else {
            displayedStrokesOfBuShou = displayedStrokesOfCurHanzi;
            fullDisplayedStrokes = fullDisplayedStrokes.substring(0, displayedCurHanZiStart + 1)
                    + str;
        }
        mFloatingContainer.setComposingText(fullDisplayedStrokes);
        updateFloatingWindow();
        String fullRealStrokes = mStrokes.getTypedWord().toString();
        int realCurHanZiStart = fullRealStrokes.lastIndexOf('\'');
        String realStrokesOfCurHanzi = fullRealStrokes.substring(realCurHanZiStart + 1);

        String realInputStrokesOfBuShou;
        if (realStrokesOfCurHanzi.length() > fullBuShouStrokes.length()) {
            realInputStrokesOfBuShou = fullBuShouStrokes;
        } else {
            realInputStrokesOfBuShou = realStrokesOfCurHanzi;
            for (int i = realStrokesOfCurHanzi.length(); i < fullBuShouStrokes.length(); i++) {
                byte[] codes = {
                    (byte)(fullBuShouStrokes.charAt(i))
                };
                mStrokes.add(codes[0], codes);
            }
        }
        // The appended record becomes the entry for the current hanzi, so updateBuShouContainer
        // stops offering radicals for it.
        mSelectedBuShous.add(new SelectedBuShouInfo(mDictionary.getBuShouIndex(index), str.charAt(0),
                fullBuShouStrokes, realInputStrokesOfBuShou, displayedStrokesOfBuShou));
        // update candidates
        updateCandidates(0);
        if (mBuShouContainer != null) {
            mBuShouContainer.setVisibility(View.INVISIBLE);
        }
        return;
    }

    /**
     * Does the full reset only when a composition was begun; otherwise it only drops follow-on
     * suggestions, and a second call in a row does nothing. Both branches use the candidate bar,
     * and the full reset also uses the popup built in onCreateCandidatesView.
     */
    private void clearState() {
        if (mNeedClearState) {
            mStrokes.reset();
            mDictionary.reset();
            mInputHanZiCount = 0;
            mSelectedBuShous.clear();
            mCandidateViewContainer.clean();
            if (mFloatingWindow.isShowing()) {
                mFloatingWindow.dismiss();
            }
            mFloatingContainer.clear();
            if (mBuShouContainer != null && mBuShouContainer.getVisibility() == View.VISIBLE) {
                mBuShouContainer.setVisibility(View.INVISIBLE);
            }
            mPredicting = false;
            mNeedClearState = false;
        }
        else if (mPredicting) {
            // When user is inputting other part of a word after choose a suggestion
            mCandidateViewContainer.clean();
            mPredicting = false;
        }
    }

    private void pickSuggestion(CharSequence suggestion) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.commitText(suggestion, 1);
        }
    }

    /**
     * Treats U+4E00 to U+FAD9 as Chinese; updateSuggestions stops reading back at the first
     * character outside this range.
     */
    private boolean isChineseCharacter(char c) {
        return (c >= 0x4E00) && (c <= 0xFAD9);
    }

    private boolean isEnglishLetter(char c) {
        return (Character.toLowerCase(c) <= 'z') && (Character.toLowerCase(c) >= 'a');
    }

    protected String getWordSeparators() {
        return mWordSeparators;
    }

    /**
     * Helper to determine if a given character code is a word separator.
     */
    public boolean isWordSeparator(int code) {
        String separators = getWordSeparators();
        return separators.contains(String.valueOf((char)code));
    }

    public boolean isSentenceSeparator(int code) {
        return mSentenceSeparators.contains(String.valueOf((char)code));
    }

    /**
     * Codes 49 to 54 are the six stroke keys, the last being the wildcard; the quote separates
     * hanzi.
     */
    public static boolean isValidStroke(int code) {
        return (code >= 49 && code <= 54)
                || code == '\'';
    }

    /**
     * True for a display character that handleBackspace deletes one at a time; anything else at
     * the end of the display is treated as a radical glyph.
     */
    public static boolean isDisplayedStroke(char c) {
        for (int i = 0; i < StrokeIME.STROKES.length; i++) {
            if (StrokeIME.STROKES[i] == c)
                return true;
        }
        return c == '\'' || c == '?';
    }

    private void sendSpace() {
        sendKeyChar(' ');
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeDown() {
        handleClose();
    }

    @Override
    public void swipeUp() {
    }

    /**
     * Gives vibration and key click feedback as soon as a key is pressed.
     */
    @Override
    public void onPress(int primaryCode) {
        vibrate();
        playKeyClick(primaryCode);
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    /**
     * Silent and vibrate ringer modes both count as silent.
     */
    private void updateRingerMode() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        }
        if (mAudioManager != null) {
            mSilentMode = (mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL);
        }
    }

    /**
     * Reads the ringer mode on the first click, once the keyboard view exists. Delete, enter and
     * space get their own effects, and every other key gets the standard one.
     */
    private void playKeyClick(int primaryCode) {
        if (mAudioManager == null) {
            if (mKeyboardView != null) {
                updateRingerMode();
            }
        }
        if (mSoundOn && !mSilentMode) {
            int sound = AudioManager.FX_KEYPRESS_STANDARD;
            switch (primaryCode) {
                case -5:
                    sound = AudioManager.FX_KEYPRESS_DELETE;
                    break;
                case '\n':
                    sound = AudioManager.FX_KEYPRESS_RETURN;
                    break;
                case ' ':
                    sound = AudioManager.FX_KEYPRESS_SPACEBAR;
                    break;
            }
            mAudioManager.playSoundEffect(sound, FX_VOLUME);
        }
    }

    /**
     * Uses view haptic feedback when supported, ignoring the global haptic setting. Otherwise it
     * falls back to the vibrator for the configured duration.
     */
    private void vibrate() {
        if (!mVibrateOn) {
            return;
        }

        if (mSupportHapticFeedback) {
            if (mInputView != null) {
                mInputView.performHapticFeedback(
                        HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
        } else {
            if (mVibrator == null) {
                mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (mVibrator != null) {
                mVibrator.vibrate(mVibrateDuration);
            }
        }
    }

    private void loadSettings() {
        mVibrateOn = getImeCfgBool(SETTINGS.KEY_VIBRATE);
        mSoundOn = getImeCfgBool(SETTINGS.KEY_SOUND);
        voiceLoadSettings();
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter fout, String[] args) {
        super.dump(fd, fout, args);

        final Printer p = new PrintWriterPrinter(fout);
        p.println("LatinIME state :");
        p.println("  mCapsLock=" + mCapsLock);
        p.println("  mPredictionOn=" + mPredictionOn);
        p.println("  mCorrectionMode=" + mCorrectionMode);
        p.println("  mPredicting=" + mPredicting);
        p.println("  mAutoCorrectOn=" + mAutoCorrectOn);
        p.println("  mAutoSpace=" + mAutoSpace);
        p.println("  mCompletionOn=" + mCompletionOn);
        p.println("  mSoundOn=" + mSoundOn);
        p.println("  mVibrateOn=" + mVibrateOn);
    }

    // Detach the keyboard view from this service
    private void resetOnDestroyForGC() {
        if (mKeyboardView != null) {
            mKeyboardView.setOnKeyboardActionListener(null);
            mKeyboardView.setInputMethodService(null);
        }
    }

    /**
     * True when the editor declares an action and does not ask for enter to skip it.
     */
    public boolean hasEnterAction() {
        boolean action = false;
        EditorInfo ei = getCurrentInputEditorInfo();
        if (ei != null && (ei.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0
                && (ei.imeOptions & EditorInfo.IME_MASK_ACTION) != EditorInfo.IME_ACTION_NONE) {
            action = true;
        }
        return action;
    }

    /**
     * Runs via mHandler. An earlier uncommitted result is committed first. The new result becomes
     * composing text, prefixed by a space when the character before the cursor exists and is not a
     * space. mVoiceInputHighlighted then lets backspace remove it or the next key commit it.
     */
    private void handleVoiceResults(String voiceResult) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null || voiceResult == null || voiceResult.length() == 0) {
            return;
        }
        ic.beginBatchEdit();
        if (mVoiceInputHighlighted) {
            commitVoiceInput();
        }
        String voiceInput = "";
        boolean spaceL = false;
        CharSequence csL = ic.getTextBeforeCursor(1, 0);
        if(csL != null && csL.length() > 0 && ' ' != csL.charAt(0))
            spaceL = true;
        if (spaceL)
            voiceInput += " ";
        voiceInput += voiceResult;
        ic.setComposingText(voiceInput, 1);
        ic.endBatchEdit();
        mVoiceInputHighlighted = true;
    }

    /**
     * Finishing the composing region keeps the voice text in the field as normal text.
     */
    void commitVoiceInput() {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            getCurrentInputConnection().finishComposingText();
            mVoiceInputHighlighted = false;
        }
    }

    /**
     * Committing an empty string replaces the composing voice text, which removes it.
     */
    void revertVoiceInput() {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            getCurrentInputConnection().commitText("", 1);
            mVoiceInputHighlighted = false;
        }
    }

    /**
     * Creates the voice manager when there is none, or replaces it when its engine differs,
     * finishing the old one first. The button is offered only for non-password fields that are not
     * blacklisted and lack the no-microphone option, and only when recognition is available.
     */
    private boolean shouldShowVoiceButton(FieldContext fieldContext, EditorInfo attribute) {
        if (mVoiceEngineId == -1) {
            return false;
        }

        if (mVoiceKeyboardManager == null
                || (mVoiceKeyboardManager != null
                && mVoiceEngineId != mVoiceKeyboardManager.getEngineId())) {

            if (mVoiceKeyboardManager != null) {
                mVoiceKeyboardManager.onFinish();
            }
            mVoiceKeyboardManager = VoiceKeyboardManager.getInstanceByEngineId(
                    this, this, mVoiceEngineId);
        }

        boolean shouldShowVoiceButton = false;
        boolean passwordText = false;
        int variation = attribute.inputType & InputType.TYPE_MASK_VARIATION;
        if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
            passwordText = true;
        }

        final boolean noMicrophone = attribute != null
                && IME_OPTION_NO_MICROPHONE.equals(attribute.privateImeOptions);
        if (mVoiceKeyboardManager != null && !passwordText
                && !mVoiceKeyboardManager.isBlacklistedField(fieldContext)
                && !noMicrophone
                && mVoiceKeyboardManager.isRecognitionAvailable(this)) {
            shouldShowVoiceButton = true;
        }
        return shouldShowVoiceButton;
    }

    private void loadVoiceEngineId() {
        // -1 means no engine; GOOGLE only when voice dictation is enabled and the service is
        // available.
        mVoiceEngineId = -1;
        mEnableVoiceInput = getImeCfgBool(SETTINGS.VOICE_DICTATION);
        if (mEnableVoiceInput && GoogleVoiceManager.isServiceAvailable(this)) {
            mVoiceEngineId = VoiceKeyboardManager.GOOGLE;
        }
    }

    /**
     * With the hardware key, retries every 10 ms until the input area has a window token, because
     * the window may have just been shown. It then shows the warning dialog on first use, or on
     * first use from an unsupported locale, before listening.
     */
    private void startListening() {

        if (usedHKBVoiceButton) {
            IBinder token = getWindow().getWindow().findViewById(
                    android.R.id.inputArea).getWindowToken();
            if (token == null) {
                Log.w(TAG, "The window token for voice is null");
                mHandler.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        startListening();
                    }
                }, 10);
                return;
            }
        }
        if (!mHasUsedVoiceInput || (!mLocaleSupportedForVoiceInput
                && !mHasUsedVoiceInputUnsupportedLocale)) {
            showVoiceWarningDialog();
        } else {
            reallyStartListening();
        }
    }

    /**
     * Persists the first-use flags before starting. The hardware-key path starts only when voice
     * is enabled and the voice keyboard is hidden, resuming an active session rather than starting
     * a new one. The soft-key path always starts recognition.
     */
    private void reallyStartListening() {
        if (!mHasUsedVoiceInput) {
            // The user has started a voice input, so remember that in the
            // flag.
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(StrokeIME.this).edit();
            editor.putBoolean(PREF_HAS_USED_VOICE_INPUT, true);
            SharedPreferencesCompat.apply(editor);
            mHasUsedVoiceInput = true;
        }
        if (!mLocaleSupportedForVoiceInput && !mHasUsedVoiceInputUnsupportedLocale) {
            // The user has started a voice input from an unsupported locale, so
            // remember that in the flag.
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(StrokeIME.this).edit();
            editor.putBoolean(PREF_HAS_USED_VOICE_INPUT_UNSUPPORTED_LOCALE, true);
            SharedPreferencesCompat.apply(editor);
            mHasUsedVoiceInputUnsupportedLocale = true;
        }

        if (mVoiceKeyboardManager == null) {
            mVoiceKeyboardManager = VoiceKeyboardManager.getInstanceByEngineId(
                    this, this, mVoiceEngineId);
        }
        updateVoiceLocale();
        if (usedHKBVoiceButton) {
            if (mEnableVoiceButton && mEnableVoiceInput) {
                mVoiceKeyboardManager.updateLocale(mInputLocale);
                if (!mVoiceKeyboardManager.isVoiceKeyboardShown()) {
                    if (mVoiceKeyboardManager.isActive()) {
                        mVoiceKeyboardManager.onResume();
                    }
                    else {
                        mVoiceKeyboardManager.startRecognition(makeFieldContext());
                    }
                }
            }
            usedHKBVoiceButton = false;
        } else {
            mVoiceKeyboardManager.updateLocale(mInputLocale);
            mVoiceKeyboardManager.startRecognition(makeFieldContext());
        }
    }

    /**
     * Any locale other than the China locale is sent as the Taiwan locale; a missing resource,
     * configuration or locale leaves the previous value.
     */
    private void updateVoiceLocale() {
        Resources res = getResources();
        if (res != null) {
            Configuration cfg = res.getConfiguration();
            if (cfg != null) {
                Locale locale = cfg.locale;
                if (locale != null) {
                    if (locale.equals(Locale.CHINA)) {
                        mInputLocale = Locale.CHINA.toString();
                    } else {
                        mInputLocale = Locale.TAIWAN.toString();
                    }
                }
            }
        }
    }

    /**
     * OK goes on to reallyStartListening, and cancel only clears the hardware-key flag. The dialog
     * is attached to the input window's token, taken from the input area for the hardware key or
     * from the keyboard view otherwise, because a service has no activity window to host a dialog.
     */
    private void showVoiceWarningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setIcon(R.drawable.ic_mic_dialog);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                        reallyStartListening();
                    }
                });

        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                        usedHKBVoiceButton = false;
                    }
                });

        String message = getString(R.string.voice_warning_may_not_understand) + "\n\n"
                + getString(R.string.voice_warning_how_to_turn_off);
        builder.setMessage(message);
        builder.setTitle(R.string.voice_warning_title);
        mVoiceWarningDialog = builder.create();

        Window window = mVoiceWarningDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        if (usedHKBVoiceButton) {
            lp.token = getWindow().getWindow().findViewById(
                    android.R.id.inputArea).getWindowToken();
        } else {
            lp.token = mInputView.getWindowToken();
        }
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        window.setAttributes(lp);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        mVoiceWarningDialog.show();
    }

    /**
     * True whenever the framework would not show the soft input view.
     */
    public boolean isUsingHardKeyboard() {
        return !onEvaluateInputViewShown();
    }

    /**
     * Only the first recognition result is used; alternatives are ignored.
     */
    @Override
    public void onVoiceResults(List<String> recognitionResults,
            Map<String, List<CharSequence>> alternatives) {
        if (recognitionResults != null && recognitionResults.size() > 0) {
            String firstResult = recognitionResults.get(0);
            if (firstResult != null) {
                onVoiceResults(firstResult);
            }
        }
    }

    /**
     * The result is handed to mHandler, so it is applied on the main thread.
     */
    @Override
    public void onVoiceResults(String recognitionResult) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_HANDLE_RESULTS, recognitionResult));
    }

    // helper to create a non-fixed size ArrayList
    public static <E> ArrayList<E> newArrayList(E... elements) {
        // Capacity is 110% of the element count plus 5; the 12 built-in locales give 1320 / 100 +
        // 5 = 18.
        int capacity = (elements.length * 110) / 100 + 5;
        ArrayList<E> list = new ArrayList<E>(capacity);
        Collections.addAll(list, elements);
        return list;
    }

    /**
     * Built fresh on each use from the current connection and editor, with a fixed list of three
     * enabled languages.
     */
    private FieldContext makeFieldContext() {
        String[] enabledLanguages = {"en_US", "zh_CN", "zh_TW"};

        return new FieldContext(getCurrentInputConnection(), getCurrentInputEditorInfo(),
                mInputLocale, enabledLanguages);
    }

    /**
     * Clears the voice highlight, picks the engine and decides the voice button for this editor.
     * If a voice session is active but its keyboard is hidden, a resume is posted.
     */
    protected void voiceResume(EditorInfo attribute) {
        mVoiceInputHighlighted = false;
        loadVoiceEngineId();
        mEnableVoiceButton = shouldShowVoiceButton(makeFieldContext(), attribute);

        if (mVoiceKeyboardManager != null && !mVoiceKeyboardManager.isVoiceKeyboardShown()
                && mVoiceKeyboardManager.isActive()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mVoiceKeyboardManager.onResume();
                }
            });
        }

    }

    private void voiceCommit() {
        if (mVoiceInputHighlighted) {
            commitVoiceInput();
        }
    }

    private void voiceCancel() {
        if (mVoiceKeyboardManager != null
                && mVoiceKeyboardManager.isVoiceKeyboardShown()) {
            mVoiceKeyboardManager.onCancel();
        }
    }

    /**
     * Reads the first-use flags and checks mInputLocale against the built-in locale list, which is
     * split on whitespace.
     */
    private void voiceLoadSettings() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        mHasUsedVoiceInput = sp.getBoolean(PREF_HAS_USED_VOICE_INPUT, false);
        mHasUsedVoiceInputUnsupportedLocale = sp.getBoolean(
                PREF_HAS_USED_VOICE_INPUT_UNSUPPORTED_LOCALE, false);
        ArrayList<String> voiceInputSupportedLocales = newArrayList(
                DEFAULT_VOICE_INPUT_SUPPORTED_LOCALES.split("\\s+"));
        mLocaleSupportedForVoiceInput =
                voiceInputSupportedLocales.contains(mInputLocale);
    }

    /**
     * One-shot 800 ms timer on the handler's looper. startTimer restarts it, run marks it expired,
     * and removeTimer cancels it and clears the expired flag, so isTimeOut stays false until the
     * full delay passes.
     */
    protected class commaChangeTimer extends Handler implements Runnable {
        private static final long TIMEOUT = 800;
        private boolean mbTimeOut = false;

        public commaChangeTimer() {
        }

        public void startTimer() {
            removeTimer();
            postDelayed(this, TIMEOUT);
        }

        public boolean isTimeOut() {
            return mbTimeOut;
        }

        public void removeTimer() {
            mbTimeOut = false;
            removeCallbacks(this);
        }

        @Override
        public void run() {
            mbTimeOut = true;
        }
    }

    /**
     * The first press types a full-width comma through handleSeparator and opens the window. A
     * second press before it expires replaces a comma just before the cursor, possibly followed by
     * one space, with the ideographic full stop, and the window closes either way. Without an
     * input connection nothing happens.
     */
    private void handleComma() {
        // has input text
        InputConnection ic = getCurrentInputConnection();
        String c = String.valueOf('\u3002');
        if (ic != null) {
            CharSequence preChar = ic.getTextBeforeCursor(2, 0);
            // check the char sequence before cursor in input filed
            if (mHasCommaPrevious == true && preChar != null && !mCommaChangeTimer.isTimeOut()) {
                ic.beginBatchEdit();
                if (preChar.length() == 1 && preChar.charAt(0) == '\uFF0C') {
                    // "，。"
                    ic.deleteSurroundingText(1, 0);
                    ic.commitText(c, 1);
                } else if (preChar.length() == 2 && preChar.charAt(1) == '\uFF0C') {
                    // "x，。"
                    ic.deleteSurroundingText(1, 0);
                    ic.commitText(c, 1);
                } else if (preChar.length() == 2 && preChar.charAt(0) == '\uFF0C'
                        && preChar.charAt(1) == ' ') {
                    // "， 。"
                    ic.deleteSurroundingText(2, 0);
                    ic.commitText(c + " ", 1);
                }
                ic.endBatchEdit();
                mHasCommaPrevious = false;
                mCommaChangeTimer.removeTimer();
            } else {
                // do not have comma input or "， 。" previous
                handleSeparator(0xFF0C);
                mHasCommaPrevious = true;
                mCommaChangeTimer.startTimer();
            }
        }
    }
}
