package com.motorola.inputmethod.stroke;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ImeTracker;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.motorola.inputmethod.base.PinyinBaseConstVar;
import com.motorola.inputmethod.stubs.PinyinDecoderService;
import com.motorola.inputmethod.stubs.Switcher;
import com.motorola.inputmethod.stubs.UserDictionaryProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Does the host's part under Robolectric: an editor, the switcher stand-in with StrokeIME inside,
 * the outside programs' stand-ins registered, input started on the editor and the IME window shown.
 */
public class ImeHarness {
    private final Activity mActivity;
    private final EditText mEditor;
    private final Switcher mSwitcher;
    private final InputMethod mInputMethod;
    private final ServiceController<Switcher> mController;
    /** The last harness started and not yet finished. */
    private static ImeHarness sLast;

    /**
     * The switcher's settings (ime_config_vibrate, ...). Write them before start() for the ones
     * StrokeIME reads when created, or call startInput() after writing.
     */
    public static SharedPreferences.Editor settings() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(Switcher.PREFS, Context.MODE_PRIVATE).edit();
    }

    /**
     * Starts everything and shows the IME window on an empty editor. The IME of the previous start
     * is finished first, so only one holds a native dictionary at a time.
     */
    public static ImeHarness start() {
        // A different application means the earlier test's Android environment is already torn
        // down, so finish is not called on its switcher. Only the dictionary, read by reflection
        // from the old IME's mDictionary field, is closed.
        if (sLast != null && sLast.mActivity.getApplication() != RuntimeEnvironment.getApplication()) {
            // Left by an earlier test, whose Android is gone: only its dictionary is closed.
            ((StrokeDictionary) ReflectionHelpers.getField(sLast.ime(), "mDictionary")).close();
        } else if (sLast != null) {
            sLast.finish();
        }
        sLast = new ImeHarness();
        return sLast;
    }

    /** Finishes the IME as the system does when it goes: input finished, the service destroyed. */
    public void finish() {
        // sLast is cleared only when it is this harness, so finishing an older harness does not
        // forget a newer one.
        if (sLast == this) {
            sLast = null;
        }
        // Input is finished before the service is destroyed, in the order the system uses when an
        // IME goes.
        mSwitcher.onFinishInput();
        mController.destroy();
    }

    private ImeHarness() {
        registerStandIns();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mEditor = new EditText(mActivity);
        mActivity.setContentView(mEditor, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mEditor.requestFocus();
        // The system gives the editor's window focus, so the keys the IME sends get through.
        ((ShadowViewRootImpl) Shadow.extract(mEditor.getViewRootImpl())).callWindowFocusChanged(true);
        mController = Robolectric.buildService(Switcher.class).create();
        mSwitcher = mController.get();
        mInputMethod = (InputMethod) mSwitcher.onCreateInputMethodInterface();
        // Runs work posted during creation before input is started on the editor.
        idle();
        startInput();
        // The system gives the IME window its token first (attachToken cannot run here).
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(mSwitcher, "mWindow"),
                "setToken", ClassParameter.from(IBinder.class, new Binder()));
        // Shows the IME through the InputMethod interface with flags 0, no result receiver and no
        // tracker token. The idle that follows lets the posted show and layout work run, so the
        // views have sizes before tests use them.
        ReflectionHelpers.callInstanceMethod(mInputMethod, "showSoftInputWithToken",
                ClassParameter.from(int.class, 0),
                ClassParameter.from(ResultReceiver.class, null),
                ClassParameter.from(IBinder.class, new Binder()),
                ClassParameter.from(ImeTracker.Token.class, null));
        idle();
    }

    /**
     * Registers the outside programs' stand-ins with Android: the pinyin decoder service, bound by
     * its intent, and the user dictionary provider. (Add any further stand-in here.)
     */
    private static void registerStandIns() {
        Intent intent = new Intent(PinyinBaseConstVar.PINYIN_SERVICE_NAME)
                .setPackage(PinyinBaseConstVar.PINYIN_SERVICE_PACKAGE);
        IBinder decoder = Robolectric.buildService(PinyinDecoderService.class, intent).create()
                .get().onBind(intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(PinyinBaseConstVar.PINYIN_SERVICE_PACKAGE,
                        PinyinDecoderService.class.getName()), decoder);
        Robolectric.setupContentProvider(UserDictionaryProvider.class,
                "motosmarthandwriting_user_dictionary");
    }

    /** (Re)starts input on the editor, as the system does when it gains focus; settings are re-read. */
    public void startInput() {
        EditorInfo ei = new EditorInfo();
        // onCreateInputConnection fills ei from the editor's current input type and IME options,
        // so changes made to the editor before a call to startInput reach the IME.
        InputConnection ic = mEditor.onCreateInputConnection(ei);
        ei.packageName = mActivity.getPackageName();
        // Starting input again on the same interface is how settings and editor options get
        // re-read after they change.
        mInputMethod.startInput(ic, ei);
        idle();
    }

    /** Runs what is due on the main looper. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock on and runs what falls due. */
    public void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The switcher stand-in, which records switchInputMethod and dialog requests. */
    public Switcher switcher() {
        return mSwitcher;
    }

    /** The hosted StrokeIME. */
    public StrokeIME ime() {
        return mSwitcher.getIme();
    }

    /** The editor the input goes to. */
    public EditText editor() {
        return mEditor;
    }

    /** The editor's text. */
    public String text() {
        return mEditor.getText().toString();
    }

    /** The stroke keyboard in the IME window. */
    public LatinKeyboardView keyboard() {
        // The lookup runs on every call, so it always finds the view in the window as it is now.
        return (LatinKeyboardView) imeWindow().findViewById(R.id.keyboardView);
    }

    /** The candidate bar in the IME window. */
    public CandidateViewContainer candidates() {
        // candidatesArea is the framework's candidates frame in the IME window; its first child is
        // taken to be the candidate container.
        return (CandidateViewContainer) ((ViewGroup) imeWindow()
                .findViewById(android.R.id.candidatesArea)).getChildAt(0);
    }

    /** The BuShou bar over the keyboard. */
    public ExpandablePredictionViewContainer buShou() {
        return (ExpandablePredictionViewContainer) imeWindow().findViewById(
                R.id.predictions_container);
    }

    /** The strokes shown in the floating composing window. */
    public String composing() {
        // Read from StrokeIME's mFloatingContainer field by reflection.
        ComposingView v = ReflectionHelpers.getField(ime(), "mFloatingContainer");
        return v.getComposingText();
    }

    /** The IME window's root view. */
    public View imeWindow() {
        return mSwitcher.getWindow().getWindow().getDecorView();
    }

    /** Taps the keys with these first codes on the keyboard, in order. */
    public void tap(int... codes) {
        for (int code : codes) {
            Keyboard.Key key = key(code);
            // Touches land on the key's centre, computed with integer division; for example, a key
            // at x 100 with width 81 is touched at x 140.
            touch(keyboard(), MotionEvent.ACTION_DOWN, key.x + key.width / 2, key.y + key.height / 2);
            touch(keyboard(), MotionEvent.ACTION_UP, key.x + key.width / 2, key.y + key.height / 2);
        }
    }

    /** Holds the key with this first code down past the long-press time, then lets go. */
    public void longPress(int code) {
        Keyboard.Key key = key(code);
        touch(keyboard(), MotionEvent.ACTION_DOWN, key.x + key.width / 2, key.y + key.height / 2);
        // Waiting twice the long-press timeout makes sure the long-press timer has fired before
        // the up arrives.
        idleFor(ViewConfiguration.getLongPressTimeout() * 2L);
        touch(keyboard(), MotionEvent.ACTION_UP, key.x + key.width / 2, key.y + key.height / 2);
    }

    /** The candidates on the candidate bar's page on screen. */
    public List<String> candidateList() {
        return items(page());
    }

    /** The radicals in the BuShou bar. */
    public List<String> buShouList() {
        return items(buShouView());
    }

    /** Taps the candidate with this text on the candidate bar's page on screen. */
    public void tapCandidate(String text) {
        tapItem(page(), text);
    }

    /** Taps the radical with this text in the BuShou bar. */
    public void tapBuShou(String text) {
        tapItem(buShouView(), text);
    }

    private PredictionView page() {
        return (PredictionView) ((ViewFlipper) candidates().findViewById(R.id.prediction_flipper))
                .getCurrentView();
    }

    private ExpandablePredictionView buShouView() {
        return (ExpandablePredictionView) buShou().findViewById(R.id.prediction_view);
    }

    /**
     * With no predictions the list is empty. Otherwise only the slice on screen is returned,
     * mItemDisplayed entries from mOffset; for example, offset 8 with 4 displayed gives entries 8
     * to 11.
     */
    private static List<String> items(PredictionView v) {
        if (v.mPredictions == null) {
            return new ArrayList<String>();
        }
        return Arrays.asList(v.mPredictions).subList(v.mOffset, v.mOffset + v.mItemDisplayed);
    }

    private void tapItem(PredictionView v, String text) {
        // The index is within the on-screen slice, and mPredictionRects is read at that same
        // index.
        int i = items(v).indexOf(text);
        if (i < 0) {
            throw new AssertionError(text + " not among " + items(v));
        }
        // The rect is in the view's own coordinates, so its centre can be passed to tapAt
        // unchanged.
        Rect r = v.mPredictionRects.get(i);
        tapAt(v, r.exactCenterX(), r.exactCenterY());
    }

    /** Taps view v at (x, y), in its own coordinates. */
    public void tapAt(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    private Keyboard.Key key(int code) {
        // Keys are matched on their first code only, and the first match wins; a missing code
        // fails the test with an AssertionError.
        for (Keyboard.Key k : keyboard().getKeyboard().getKeys()) {
            if (k.codes[0] == code) {
                return k;
            }
        }
        throw new AssertionError("no key " + code);
    }

    private void touch(View v, int action, float x, float y) {
        // Each event is its own gesture step, with the same time used as down time and event time,
        // and metaState 0.
        long now = SystemClock.uptimeMillis();
        MotionEvent me = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(me);
        // The event is recycled only after dispatch, since the view handles it synchronously.
        me.recycle();
        // Idles after every event, so anything the touch posts, such as candidate updates, has run
        // before the next event or check.
        idle();
    }
}
