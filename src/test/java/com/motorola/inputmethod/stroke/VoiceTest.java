/*
 * Drives voice input end to end through ImeHarness. A recognition service is made to resolve in
 * the package manager, then the voice key (code -291) or hardware key 1000 is pressed and the
 * first-use warning is accepted. The shadow SpeechRecognizer's callbacks are then fired by hand to
 * move the voice panel through its states. Helpers read the panel's text and image, the composing
 * span and VoiceKeyboardManager's private state, so each check looks at what the user would see.
 * Each step that posts work is followed by idle or idleFor, because dialogs, panel and results
 * change through the main looper.
 */
package com.motorola.inputmethod.stroke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Voice input through the switcher stand-in, with Robolectric's speech recognizer standing in for
 * the recognition service.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    private ImeHarness mHarness;

    @Before
    public void setUp() {
        // Set before any test starts the IME; the tests then vary only the recognizer, the field
        // and the keys.
        ImeHarness.settings().putBoolean("ime_voice_dictation_key", true).commit();
    }

    /** The host's part: a recognition service of the voice search package, then the IME. */
    private void startWithRecognizer() {
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = "com.google.android.voicesearch";
        ri.serviceInfo.name = "Recognizer";
        // Must come before ImeHarness.start: started without it, the voice key has width 0, as the
        // opening lines of voiceKeyOnlyWithRecognizerOutsidePasswordNoMicAndSetupFields show.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
        mHarness = ImeHarness.start();
    }

    private int voiceKeyWidth() {
        for (Keyboard.Key k : mHarness.keyboard().getKeyboard().getKeys()) {
            // The voice key is the one whose first code is -291, and a width of 0 is how the tests
            // tell it is hidden.
            if (k.codes[0] == -291) {
                return k.width;
            }
        }
        throw new AssertionError("no voice key");
    }

    private VoiceKeyboardManager manager() {
        // Read by reflection from the private field, so renaming mVoiceKeyboardManager breaks
        // these tests when they run, not when they compile.
        return ReflectionHelpers.getField(mHarness.ime(), "mVoiceKeyboardManager");
    }

    private View panel() {
        return manager().mVoiceKeyboardView;
    }

    private String panelText() {
        return ((TextView) panel().findViewById(R.id.text)).getText().toString();
    }

    private int panelImage() {
        ImageView image = (ImageView) panel().findViewById(R.id.image);
        // The shadow records the resource id the drawable was loaded from, so tests compare it
        // with R.drawable ids.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /** Answers the warning dialog with OK, and returns its message. */
    private String acceptWarning() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog must still be showing, so a warning dismissed earlier cannot pass for
        // this one.
        assertTrue(dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the OK click posted; the callers expect the panel to be up afterward.
        mHarness.idle();
        return message;
    }

    private void deliver(String... results) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<String>(Arrays.asList(results)));
        // Fires onResults on the recognizer created last, which is the current session's.
        recognizer().triggerOnResults(bundle);
        mHarness.idle();
    }

    /** The composing (highlighted) part of the editor's text, "" when none. */
    private String composingText() {
        int start = BaseInputConnection.getComposingSpanStart(mHarness.editor().getText());
        int end = BaseInputConnection.getComposingSpanEnd(mHarness.editor().getText());
        // getComposingSpanStart is -1 when the text has no composing span, which gives "".
        return start < 0 ? "" : mHarness.text().substring(start, end);
    }

    @Test
    public void voiceKeyWarnsThenListensAndPutsResultInEditor() {
        startWithRecognizer();
        mHarness.editor().setText("abc");
        // With the cursor at the end of "abc", the result goes in after a space: "abc" + " hello
        // world".
        mHarness.editor().setSelection(3);

        mHarness.tap(-291);
        assertTrue(acceptWarning().startsWith(RuntimeEnvironment.getApplication()
                .getString(R.string.voice_warning_may_not_understand)));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication()).getBoolean("has_used_voice_input", false));
        assertTrue(panel().isAttachedToWindow());
        assertEquals("Initializing…", panelText());
        assertEquals(R.drawable.mic_slash, panelImage());
        Intent intent = recognizer().getLastRecognizerIntent();
        assertEquals("zh-TW", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Bundle field = intent.getBundleExtra("android.speech.extras.RECOGNITION_CONTEXT");
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(),
                field.getString("packageName"));
        assertEquals(mHarness.editor().getInputType(), field.getInt("inputType"));

        recognizer().triggerOnReadyForSpeech(new Bundle());
        // The test expects an RMS of 22.5 to show speak_now_level3; the 50 ms idle lets the
        // delayed level update reach the image.
        recognizer().triggerOnRmsChanged(22.5f);
        mHarness.idleFor(50);
        assertEquals("Speak now", panelText());
        assertEquals(R.drawable.speak_now_level3, panelImage());

        // Of the two results, only the first, hello world, reaches the editor.
        deliver("hello world", "hello word");
        assertFalse(panel().isAttachedToWindow());
        assertEquals("abc hello world", mHarness.text());
        // The inserted text, its leading space included, stays composing until the next key.
        assertEquals(" hello world", composingText());
        // The next stroke key commits it.
        mHarness.tap(49);
        assertEquals("abc hello world", mHarness.text());
        assertEquals("", composingText());
    }

    @Test
    public void backspaceRemovesVoiceTextAndWarningComesOnlyOnce() {
        startWithRecognizer();
        mHarness.tap(-291);
        acceptWarning();
        deliver("hello");
        // In an empty editor no leading space is added; the second result does get one: "hello" +
        // " world".
        assertEquals("hello", mHarness.text());

        // Used once, the voice key now listens at once.
        ShadowAlertDialog.reset();
        mHarness.tap(-291);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(panel().isAttachedToWindow());
        deliver("world");
        assertEquals("hello world", mHarness.text());
        // A single tap of -5 removes the whole voice result " world", not just one character.
        mHarness.tap(-5);
        assertEquals("hello", mHarness.text());
    }

    @Test
    public void errorShowsMessageThenPanelGoesAfterTwoSeconds() {
        startWithRecognizer();
        mHarness.tap(-291);
        acceptWarning();
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        mHarness.idle();
        assertEquals("No matches found", panelText());
        assertEquals(R.drawable.caution, panelImage());
        // At 1900 ms after the error the panel is still up, and by 2100 ms it is gone, so it
        // closes between those two times.
        mHarness.idleFor(1900);
        assertTrue(panel().isAttachedToWindow());
        mHarness.idleFor(200);
        assertFalse(panel().isAttachedToWindow());
        assertFalse(manager().isActive());
    }

    @Test
    public void networkTimeoutMeansTooMuchSpeechUntilSpeechEnds() {
        startWithRecognizer();
        mHarness.tap(-291);
        acceptWarning();
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK_TIMEOUT);
        mHarness.idle();
        assertEquals("Too much speech", panelText());
        // Lets the panel close before the key is pressed again.
        mHarness.idleFor(2000);

        mHarness.tap(-291);
        // After onEndOfSpeech the same ERROR_NETWORK_TIMEOUT reads as a connection failure instead
        // of too much speech.
        recognizer().triggerOnEndOfSpeech();
        mHarness.idle();
        assertEquals("Working…", panelText());
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK_TIMEOUT);
        mHarness.idle();
        assertEquals("Could not connect", panelText());
    }

    @Test
    public void cancelStopsListening() {
        startWithRecognizer();
        mHarness.tap(-291);
        acceptWarning();
        View panel = panel();
        panel.findViewById(R.id.cancel).performClick();
        mHarness.idle();
        assertFalse(panel.isAttachedToWindow());
        assertFalse(manager().isActive());
        // Results that arrive after cancel are dropped, and the editor stays empty.
        deliver("late");
        assertEquals("", mHarness.text());
    }

    @Test
    public void imeDestroyedWhileListeningTakesPanelAway() {
        startWithRecognizer();
        mHarness.tap(-291);
        acceptWarning();
        View panel = panel();
        assertTrue(panel.isAttachedToWindow());
        // Switcher.onDestroy calls StrokeIME.onDestroy before its own super.onDestroy, and that
        // call must take the panel off the window.
        mHarness.switcher().onDestroy();
        assertFalse(panel.isAttachedToWindow());
    }

    @Test
    public void voiceKeyOnlyWithRecognizerOutsidePasswordNoMicAndSetupFields() {
        mHarness = ImeHarness.start();
        // Started without startWithRecognizer, so no recognition service resolves and the key is
        // hidden.
        assertEquals(0, voiceKeyWidth());

        startWithRecognizer();
        assertTrue(voiceKeyWidth() > 0);
        mHarness.editor().setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mHarness.startInput();
        assertEquals(0, voiceKeyWidth());
        mHarness.editor().setInputType(InputType.TYPE_CLASS_TEXT);
        // Private ime options of "nm" hide the key as the password variation does, and clearing
        // them brings it back.
        mHarness.editor().setPrivateImeOptions("nm");
        mHarness.startInput();
        assertEquals(0, voiceKeyWidth());
        mHarness.editor().setPrivateImeOptions(null);
        mHarness.startInput();
        assertTrue(voiceKeyWidth() > 0);
        // Fields of the setup wizard are blacklisted.
        mHarness.switcher().getCurrentInputEditorInfo().packageName = "com.android.setupwizard";
        mHarness.switcher().onStartInputView(mHarness.switcher().getCurrentInputEditorInfo(), true);
        assertEquals(0, voiceKeyWidth());
    }

    @Test
    public void hardwareVoiceKeyListensOnlyInEditorWithInputType() {
        startWithRecognizer();
        KeyEvent voiceKey = new KeyEvent(KeyEvent.ACTION_DOWN, 1000);
        // Switcher.onKeyDown returns true here because StrokeIME claims 1000; the 10 ms idle lets
        // the posted work bring up the warning.
        assertTrue(mHarness.switcher().onKeyDown(1000, voiceKey));
        mHarness.idleFor(10);
        acceptWarning();
        assertTrue(panel().isAttachedToWindow());
        assertEquals("Initializing…", panelText());
        panel().findViewById(R.id.cancel).performClick();

        mHarness.editor().setInputType(InputType.TYPE_NULL);
        mHarness.startInput();
        // With TYPE_NULL neither StrokeIME nor InputMethodService's own onKeyDown claims the key,
        // so the switcher returns false.
        assertFalse(mHarness.switcher().onKeyDown(1000, voiceKey));
    }

    @Test
    public void hardwareVoiceKeyBringsUpHiddenWindowWithVoiceOff() {
        mHarness = ImeHarness.start();
        // Hidden as the system hides it (hideWindow leaves that to the system now).
        mHarness.switcher().getWindow().hide();
        // The key is claimed even though no recognizer was registered, and it must make the window
        // show again.
        assertTrue(mHarness.switcher().onKeyDown(1000, new KeyEvent(KeyEvent.ACTION_DOWN, 1000)));
        assertTrue(mHarness.switcher().getWindow().isShowing());
    }

    @Test
    public void resultsKeepFiveAndMapEachTopWordToAlternatives() {
        startWithRecognizer();
        mHarness.tap(-291);
        acceptWarning();
        final List<String> top = new ArrayList<String>();
        final Map<String, List<CharSequence>> alternatives =
                new TreeMap<String, List<CharSequence>>();
        // Set after the warning and before any result, so the results come to this listener and
        // not into the editor.
        manager().mVIListener = new VoiceKeyboardManager.VoiceInputListener() {
            public void onVoiceResults(String str) {
            }

            public void onVoiceResults(List<String> topStrList,
                    Map<String, List<CharSequence>> alts) {
                top.addAll(topStrList);
                alternatives.putAll(alts);
            }
        };
        // Of the seven results, the top list keeps the first five, the repeated a b included,
        // while the alternatives draw on all six after the first, so i j and k l count only there.
        deliver("a b", "c d", "e", "f g h", "a b", "i j", "k l");
        // Traced: c d gives a→c and b→d; the one-word e goes wholly to b; f g h gives a→f and b→g
        // h; a b gives a→a and b→b; i j gives a→i and b→j; k l gives a→k, but b already has six,
        // so l is dropped.
        assertEquals("[a b, c d, e, f g h, a b]", top.toString());
        // Each top word gets the words at its share of every other result, at most six.
        assertEquals("{a=[c, f, a, i, k], b=[d, e, g, h, b, j]}", alternatives.toString());
    }
}
