/*
 * Runs speech-to-text through the platform SpeechRecognizer as one shared instance, which
 * getInstance rebinds to each new input method and listener. startRecognition resets the audio
 * buffer, shows the initializing state and starts listening. The RecognitionListener then moves
 * mCurrentStatus through LISTENING and ANALYZING to IDLE, and passes errors to onError; while
 * listening, a runnable that reposts itself maps microphone loudness onto seven level icons. Audio
 * collected during speech is drawn as a waveform while results are pending, and the hypotheses and
 * per-word alternatives go to mVIListener. onFinish cancels the pending runnables, destroys the
 * recognizer and drops the views found in createVoiceKeyboardView.
 */
package com.motorola.inputmethod.stroke;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class defines the voice input manager that uses Android Speech API for recognition.
 */
class GoogleVoiceManager extends VoiceKeyboardManager {

    private static final String TAG = "###### GoogleVoiceManager ######";

    /**
     * The shared instance handed out by getInstance().
     */
    static private GoogleVoiceManager mInstance = null;

    /**
     * Defines the length of silence (in milliseconds) after which Android Speech API
     * considers the voice input complete.
     */
    private static final long INPUT_COMPLETE_SILENCE_LENGTH_DEFAULT_VALUE_MILLIS = 1000;

    /** Holds a Google system advanced extra info that we can attach to a voice input intent */
    private static final String EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS =
            "android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS";
    /**
     * Carries the field context bundle that startRecognition attaches to the recognition intent.
     */
    private static final String EXTRA_RECOGNITION_CONTEXT =
            "android.speech.extras.RECOGNITION_CONTEXT";
    /** Extras for internals Google Voice */
    private static final String EXTRA_CALLING_PACKAGE = "calling_package";

    /**
     * Every click calls onCancel. The label reads cancel while recognizing and ok while an error
     * is shown.
     */
    private TextView mButton = null;
    private ImageView mImageView;
    private TextView mTitleView;
    private ProgressBar mProgress;

    /**
     * Defines where the speech starts in the wave buffer below.
     */
    private int mSpeechStart;
    /**
     * Collects the raw audio bytes from onBufferReceived. startRecognition creates it lazily, and
     * onFinish closes it and sets it to null.
     */
    private ByteArrayOutputStream mWaveBuffer = null;
    private SpeechRecognizer mSpeechRecognizer = null;

    /**
     * updateVolumeLevel picks index 0 to 6 of this array from the current loudness.
     */
    private int[] mic_level_drawables = {
            R.drawable.speak_now_level0,
            R.drawable.speak_now_level1,
            R.drawable.speak_now_level2,
            R.drawable.speak_now_level3,
            R.drawable.speak_now_level4,
            R.drawable.speak_now_level5,
            R.drawable.speak_now_level6
    };

    /**
     * Holds the latest rms dB from onRmsChanged. updateVolumeLevel reads it under the
     * mVolumeSyncObj lock.
     */
    private float mVolume;
    /**
     * Used only as the lock object around mVolume.
     */
    private Byte[] mVolumeSyncObj = new Byte[0];

    /** Apps whose fields are blacklisted for voice input */
    private Whitelist mBlacklist;

    /**
     * The recognizer is built with the ime as its context, and the blacklist starts with the setup
     * wizard app.
     */
    private GoogleVoiceManager(StrokeIME ime, VoiceInputListener listener, int engineId) {
        super(ime, listener, engineId);
        initRecognizer(ime);
        mBlacklist = new Whitelist();
        mBlacklist.addApp("com.android.setupwizard");
    }

    /**
     * Gets an instance of this <code>GoogleVoiceManager</code> class.
     *
     * @param ime the StrokeIME from which this voice keyboard instance is invoked.
     * @param listener the <code>VoiceInputListener</code> that this manager will use to give the
     *        result of the speech recognition.
     * @return the instance of this <code>GoogleVoiceManager</code>. If this method is called
     *         the 1st time, it creates a new instance and returns it; otherwise, the existing
     *         instance is returned.
     */
    public static GoogleVoiceManager getInstance(StrokeIME ime, VoiceInputListener listener) {
        if (mInstance == null) {
            mInstance = new GoogleVoiceManager(ime, listener, GOOGLE);
        } else {
            // A context still set here means the last session never reached onFinish, so it is
            // torn down before the instance is rebound to the new ime and listener.
            if (mInstance.mContext != null) {
                Log.e(TAG, "Global instance is reused by onFinish() was not called in last usage!!");
                mInstance.onFinish();
            }
            mInstance.mContext = ime;
            mInstance.mVIListener = listener;
            mInstance.initPopupWindow(ime);
            mInstance.initRecognizer(ime);
        }

        return mInstance;
    }

    /**
     * Determines if the voice keyboard feature is available or not.
     *
     * @param context the calling context (activity)
     * @return true if the voice keyboard feature is available; otherwise false.
     */
    public boolean isRecognitionAvailable(Context context) {
        // Both must hold: a recognition service from the package checked in isServiceAvailable
        // must be installed, and the platform must report recognition as available.
        return isServiceAvailable(context)
                && SpeechRecognizer.isRecognitionAvailable(context);
    }

    /**
     * Checks if a field should be blacklisted.
     *
     * @param context the FieldContext to reference while checking the blacklist.
     * @return true, if this field is blacklisted. false otherwise.
     */
    @Override
    public boolean isBlacklistedField(FieldContext context) {
        return mBlacklist.matches(context);
    }

    private void initRecognizer(Context context) {
        // On reuse, the previous recognizer is released before a new one replaces it and receives
        // the shared listener.
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.destroy();
        }
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        mSpeechRecognizer.setRecognitionListener(mRecognitionListener);
    }

    public View createVoiceKeyboardView() {
        View voiceKeyBoardView = View.inflate(mContext, R.layout.google_voice_view, null);
        // process the cancel button
        mButton = (TextView) voiceKeyBoardView.findViewById(R.id.cancel);

        mButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onCancel();
            }
        });

        mImageView = (ImageView) voiceKeyBoardView.findViewById(R.id.image);
        mTitleView = (TextView) voiceKeyBoardView.findViewById(R.id.text);
        mProgress = (ProgressBar) voiceKeyBoardView.findViewById(R.id.progress);

        // adjust layout showing
        int height = getExpectedHeight();

        LinearLayout statusContainer =
                (LinearLayout) voiceKeyBoardView.findViewById(R.id.status_container);
        int button_height =
                mContext.getResources().getDimensionPixelSize(R.dimen.google_voice_button_height);
        statusContainer.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, height - button_height));
        return voiceKeyBoardView;
    }

    public void startRecognition(FieldContext fieldContext) {
        if ((mContext != null) && (mVIListener != null)) {
            // When recognition is unavailable, the keyboard still opens, but only to show the
            // error message.
            if (!SpeechRecognizer.isRecognitionAvailable(mContext)) {
                showVoiceKeyboard();
                showErrorMessage(mContext.getResources().getText(R.string.voice_not_available));
            } else {
                showVoiceKeyboard();

                /** Clear the wave buffer */
                if (mWaveBuffer == null) {
                    mWaveBuffer = new ByteArrayOutputStream();
                } else if (mWaveBuffer.size() > 0) {
                    // Only a buffer that holds data needs resetting. mSpeechStart returns to 0, so
                    // the waveform starts at the buffer's beginning unless onBeginningOfSpeech
                    // records a later offset.
                    mWaveBuffer.reset();
                }
                mSpeechStart = 0;

                /** Show "Initializing" status */
                showStartState();

                /** Call speech recognizer */
                Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                i.putExtra(EXTRA_RECOGNITION_CONTEXT, fieldContext.getBundle());
                i.putExtra(EXTRA_CALLING_PACKAGE, "motoime");

                // Sets the trailing silence, 1000 ms, that marks the input as complete.
                i.putExtra(EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS,
                        INPUT_COMPLETE_SILENCE_LENGTH_DEFAULT_VALUE_MILLIS);

                // Get locale and set appropriate extra
                String locale = getLocale();
                if (locale != null) {
                    // Only the first underscore becomes a hyphen, so "en_US" is passed as "en-US".
                    locale = locale.replaceFirst("_", "-");
                    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale);
                }
                mSpeechRecognizer.startListening(i);
            }
        } else {
            Log.e(TAG, "Error starting recognition, invalid context or listener!!!");
        }
    }

    /**
     * When an error is showing, Cancel only stops the pending auto-hide. Otherwise it stops volume
     * polling and cancels the recognition in progress.
     */
    public void onCancel() {
        super.onCancel();

        if (mIsErrorMessageShown) {
            mHandler.removeCallbacks(mHideErrorMessageRunnable);
            mIsErrorMessageShown = false;
        } else {
            mHandler.removeCallbacks(mUpdateVolumeRunnable);
            mSpeechRecognizer.cancel();
        }
    }

    public void onFinish() {
        // The pending runnables are removed first so that none of them runs against the views
        // nulled below.
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateVolumeRunnable);
            mHandler.removeCallbacks(mHideErrorMessageRunnable);
        }
        mSpeechRecognizer.destroy();

        mButton = null;
        mImageView = null;
        mTitleView = null;
        mProgress = null;
        // If no buffer was ever created, the NullPointerException from close is caught and logged
        // here.
        try {
            mWaveBuffer.close();
        } catch (Exception e) {
            Log.e(TAG, "Error closing the wave buffer!!!");
        }
        mWaveBuffer = null;

        super.onFinish();
    }

    /**
     * Redraws the view for the saved status. IDLE (results delivered) draws nothing.
     */
    protected void onResume() {
        super.onResume();
        switch (mCurrentStatus) {
            case LISTENING:
                showListening();
                break;
            case ANALYZING:
                // Redraws the waveform from the audio saved so far; no case here handles IDLE.
                showWorking(mWaveBuffer, mSpeechStart, mWaveBuffer.size());
                break;
            case INITIALIZING:
                showStartState();
                break;
            case ERROR:
                onError(mErrorNo);
                break;
        }
    }

    public void onError(int error) {
        // Volume polling stops before the base error handling, so the level icon cannot overwrite
        // the error image.
        mHandler.removeCallbacks(mUpdateVolumeRunnable);
        super.onError(error);
    }

    private void showStartState() {
        mImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.mic_slash));
        mTitleView.setText(R.string.voice_initializing);
        mProgress.setVisibility(View.GONE);
        mButton.setText(R.string.cancel);
        // FIT_CENTER is restored because showWorking may have switched the image to FIT_XY.
        if (mImageView.getScaleType() != ImageView.ScaleType.FIT_CENTER) {
            mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        mCurrentStatus = INITIALIZING;
    }

    /**
     * Change the display of the status line to show "Speak now"
     */
    private void showListening() {
        // The UI update and volume polling happen only while the keyboard is shown. The status is
        // recorded either way, so onResume can redraw it later.
        if (mIsVoiceKeyboardShown) {
            mHandler.post(new Runnable() {
                public void run() {
                    showSpeakNow();
                }
            });

            // Removing before posting keeps a single polling chain running.
            mHandler.removeCallbacks(mUpdateVolumeRunnable);
            mHandler.postDelayed(mUpdateVolumeRunnable, 50);
        }
        mCurrentStatus = LISTENING;
    }

    private void showSpeakNow() {
        if (mIsVoiceKeyboardShown) {
            mImageView.setImageDrawable(
                    mContext.getResources().getDrawable(mic_level_drawables[0]));
            mTitleView.setText(R.string.speak_now);
        }
    }

    /**
     * Reposts itself every 50 ms until onCancel, onError, onEndOfSpeech, onFinish or a new
     * showListening removes it.
     */
    private Runnable mUpdateVolumeRunnable = new Runnable() {
        public void run() {
            updateVolumeLevel();
            mHandler.postDelayed(mUpdateVolumeRunnable, 50);
        }
    };

    /**
     * Loudness from 15 to 30 dB maps linearly onto levels 0 to 6. For example, 22.5 dB gives 7.5 /
     * 15 * 6 = 3. Below 15 gives 0 and above 30 gives 6.
     */
    private void updateVolumeLevel() {
        final float MIN_MICPHONE_LEVEL = 15;
        final float MAX_MICPHONE_LEVEL = 30;
        float volume;
        synchronized(mVolumeSyncObj) {
            volume = mVolume;
        }

        int maxLevel = mic_level_drawables.length - 1;
        int level;
        if (volume < MIN_MICPHONE_LEVEL) {
            level = 0;
        } else if (volume > MAX_MICPHONE_LEVEL) {
            level = maxLevel;
        } else {
            level = Math.round(
                    (volume - MIN_MICPHONE_LEVEL) / (MAX_MICPHONE_LEVEL - MIN_MICPHONE_LEVEL)
                    * maxLevel);
        }

        // Guards against the views or context already being dropped by the time a tick runs.
        if (mImageView != null && mContext != null && mContext.getResources() != null) {
            mImageView.setImageDrawable(
                    mContext.getResources().getDrawable(mic_level_drawables[level]));
        }
    }

    /**
     * The bitmap is as wide as the screen and as tall as the image view. Before layout, the view
     * is measured unconstrained and switched to FIT_XY, so the bitmap stretches to fit.
     */
    private void showWorking(ByteArrayOutputStream waveBuf, int start, int end) {
        if (mIsVoiceKeyboardShown) {
            int w = mContext.getResources().getDisplayMetrics().widthPixels;
            int h = mImageView.getHeight();
            if (h <= 0) {
                mImageView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                h = mImageView.getMeasuredHeight();
                mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            // Nothing is drawn when no usable size could be found.
            if (w > 0 && h > 0) {
                Bitmap wave_bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(wave_bmp);

                // Start the wave graph 3000 bytes before the detected start of speech
                int adjust_start = start >= 3000 ? start - 3000 : 0;
                // The copied bytes are read as native-order 16-bit samples, starting at
                // adjust_start.
                drawWave(ByteBuffer.wrap(waveBuf.toByteArray(), adjust_start,
                                end - adjust_start).order(ByteOrder.nativeOrder()).asShortBuffer(),
                        canvas, w, h);

                mImageView.setImageBitmap(wave_bmp);
                mTitleView.setText(R.string.working);
                mProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    private void drawWave(ShortBuffer waveBuf, Canvas canvas, int w, int h) {
        // Each column of the wave graph represents 200 audio samples
        final int FRAME_PER_COLUMN = 200;
        // Height of the canvas (divided by 2)
        final int limit = h / 2;
        // An average amplitude of 8192 reaches half the height. For example, h = 200 gives limit
        // 100 and scale 81.92, so an average of 4096 draws at y = 50.
        final float scale = 8192.0f / limit;

        // Whole columns only. For example, 48000 samples give 240 columns. With fewer than 200
        // samples the count is 0, deltaX becomes infinite, and the loop draws nothing.
        int numSample = waveBuf.limit() / FRAME_PER_COLUMN;
        // Do not draw more than one sample per pixel
        if (numSample > w) {
            numSample = w;
        }
        // The width of each wave line shrinks if there are more samples to fill
        float deltaX = (float)w / numSample;

        int sign = 1; // Alternates the direction of each column
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // The stroke is at most 3 px and at least 1 px. For example, deltaX = 3 gives a stroke of
        // 2.95.
        paint.setStrokeWidth(deltaX > 3 ? 3 : Math.max(1, deltaX - 0.05f));
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setPathEffect(new CornerPathEffect(3));
        canvas.translate(0, limit); // Bring the origin to the vertical center of the canvas

        float x = 0;
        float y = 0;
        Path path = new Path();
        path.moveTo(x, y);

        // Each column is a flat segment at plus or minus y. Flipping the sign for each column
        // makes the path zigzag above and below the center line.
        for (int i = 0; i < numSample; i++) {
            int avabs = getAverageAbs(waveBuf, i, FRAME_PER_COLUMN);
            // The clamp keeps each segment 2 px inside the canvas edge.
            y = Math.min(avabs/scale, limit-2) * sign;
            path.lineTo(x, y);
            x += deltaX;
            path.lineTo(x, y);
            sign = -sign;
        }

        canvas.drawPath(path, paint);
    }

    /**
     * Returns the integer mean absolute value of samples index*npw through index*npw+npw-1.
     * Because drawWave rounds its column count down, these indices stay inside the buffer. An int
     * sum of 200 samples, each at most 32768, cannot overflow.
     */
    private int getAverageAbs(ShortBuffer waveBuf, int index, int npw) {
      int s = index * npw;
      int sum = 0;
      for (int i = 0;i<npw;i++) {
          sum += Math.abs(waveBuf.get(i + s));
      }

      return sum/npw;
    }

    public int getErrorStringId(int error) {
        int messageId;
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                messageId = R.string.audio_problem;
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                messageId = R.string.could_not_connect;
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                messageId = R.string.voice_not_installed;
                break;
            case SpeechRecognizer.ERROR_SERVER:
                messageId = R.string.server_error;
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                messageId = R.string.no_matches_found;
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                // A network timeout after the speech has ended is reported as a connection
                // problem. Before that point, it is reported as too much speech.
                messageId = (mSpeechEnded? R.string.could_not_connect : R.string.too_much_speech);
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                messageId = R.string.no_speech_heard;
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                messageId = R.string.service_busy;
                break;
            default:
                messageId = R.string.voice_error;
                break;
        }
        return messageId;
    }

    public void showErrorMessage(final CharSequence msg) {
        if (mIsVoiceKeyboardShown) {
            mHandler.removeCallbacks(mHideErrorMessageRunnable);
            // The OK label and mIsErrorMessageShown together make the next Cancel click stop the
            // auto-hide instead of the recognizer.
            mHandler.post(new Runnable() {
                public void run() {
                    mImageView.setImageResource(R.drawable.caution);
                    if (mImageView.getScaleType() != ImageView.ScaleType.FIT_CENTER) {
                        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                    mTitleView.setText(msg);
                    mProgress.setVisibility(View.GONE);
                    mButton.setText(R.string.ok);
                    mIsErrorMessageShown = true;
                }
            });
        }
        // The hide is scheduled 2000 ms later whether or not the view was updated.
        mHandler.postDelayed(mHideErrorMessageRunnable, 2000);
    }

    private RecognitionListener mRecognitionListener = new RecognitionListener() {

        @Override
        public void onReadyForSpeech(Bundle params) {
            showListening();
        }

        @Override
        public void onBeginningOfSpeech() {
            mSpeechEnded = false;
            // Records the byte offset where speech begins, which showWorking uses to position the
            // waveform.
            mSpeechStart = mWaveBuffer.size();
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            synchronized (mVolumeSyncObj) {
                mVolume = rmsdB;
            }
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            // startRecognition must have created the buffer before audio arrives.
            mWaveBuffer.write(buffer, 0, buffer.length);
        }

        @Override
        public void onEndOfSpeech() {
            // Read by getErrorStringId(). ANALYZING is set before posting so onResume() can redraw
            // the wave.
            mSpeechEnded = true;
            // Stops the level icon refresh so that it cannot overwrite the waveform bitmap.
            mHandler.removeCallbacks(mUpdateVolumeRunnable);
            mCurrentStatus = ANALYZING;
            mHandler.post(new Runnable() {
                public void run() {
                    showWorking(mWaveBuffer, mSpeechStart, mWaveBuffer.size());
                }
            });
        }

        @Override
        public void onError(int error) {
            GoogleVoiceManager.this.onError(error);
        }

        @Override
        public void onResults(Bundle results) {
            // Results are dropped when the keyboard is hidden; the status resets to IDLE either
            // way.
            if (mIsVoiceKeyboardShown) {
                List<String> array = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

                Map<String, List<CharSequence>> alternatives = new HashMap<String, List<CharSequence>>();

                // Map each word of the top result to the words at the matching
                // relative position in the other results
                if (array.size() >= 2) {
                    // Each hypothesis is split into words on single spaces.
                    String[][] alts = new String[array.size()][];
                    for (int i = 0; i < alts.length; i++) {
                        alts[i] = array.get(i).split(" ");
                    }

                    for (int w = 0; w < alts[0].length; w++) {
                        // If a word repeats in the top result, its alternatives list is replaced
                        // by a new empty one.
                        alternatives.put(alts[0][w], new ArrayList<CharSequence>());

                        for (int i = 1; i < alts.length; i++) {
                            // Split length evenly
                            int sw = alts[i].length * w / alts[0].length;
                            int ew = alts[i].length * (w + 1) / alts[0].length;

                            for (int n = sw; n < Math.min(alts[i].length, ew); n++) {
                                List<CharSequence> w_alternatives = alternatives.get(alts[0][w]);
                                // Duplicates are skipped, and each word keeps at most 6
                                // alternatives.
                                if (!w_alternatives.contains(alts[i][n]) && w_alternatives.size() < 6) {
                                    w_alternatives.add(alts[i][n]);
                                }
                            }
                        }
                    }
                }

                // Only the first five hypotheses reach the listener, although the alternatives
                // were built from all of them.
                if (array.size() > 5) {
                    array = array.subList(0, 5);
                }

                if (mVIListener != null) {
                    mVIListener.onVoiceResults(array, alternatives);
                }
                mHandler.post(new Runnable() {
                    public void run() {
                        hideVoiceKeyboard();
                    }
                });
            }
            mCurrentStatus = IDLE;
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

    	@Override
    	public void onEvent(int eventType, Bundle params){
    	}
    };

    /**
     * Returns true only when some registered recognition service belongs to the package name given
     * below.
     */
    public static boolean isServiceAvailable(Context context) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentServices(
                new Intent(RecognitionService.SERVICE_INTERFACE), 0);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                ResolveInfo resolveInfo = list.get(i);
                if (resolveInfo.serviceInfo.packageName.equals("com.google.android.voicesearch")) {
                    return true;
                }
            }
        }

        return false;
    }
}
