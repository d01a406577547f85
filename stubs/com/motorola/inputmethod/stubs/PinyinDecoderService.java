package com.motorola.inputmethod.stubs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.motorola.inputmethod.base.IPinyinDecoderService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the pinyin decoder service (action com.motorola.inputmethod.gpinyin.Decoder_Service),
 * an outside program that predicts the words following a prefix. This one predicts from the small
 * phrase list phrases.txt beside this file: the phrases that begin with the prefix give what
 * follows it, most frequent first, in traditional form when that is preferred and listed.
 */
public class PinyinDecoderService extends Service {

    /** The phrase list, read from the project directory the tests run in. */
    private static final File PHRASES = new File(System.getProperty("basedir", "."),
            "stubs/com/motorola/inputmethod/stubs/phrases.txt");

    /** Each phrase as { simplified, frequency[, traditional] }, most frequent first. */
    private final List<String[]> mPhrases = new ArrayList<String[]>();

    private final IPinyinDecoderService.Stub mBinder = new IPinyinDecoderService.Stub() {
        @Override
        public int imGetPredictsNumNoUADWithTcPrefix(String prefix) {
            return predict(prefix, false).size();
        }

        @Override
        public List<String> imGetPredictListWithTcPreference(int start, int count, String prefix,
                boolean tcPreferred) {
            List<String> predictions = predict(prefix, tcPreferred);
            int end = Math.min(predictions.size(), start + count);
            return new ArrayList<String>(predictions.subList(Math.min(start, end), end));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            for (String line : Files.readAllLines(PHRASES.toPath(), StandardCharsets.UTF_8)) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    mPhrases.add(line.trim().split("\\s+"));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        mPhrases.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returns what follows prefix in each phrase that begins with it (in either form).
     */
    private List<String> predict(String prefix, boolean tcPreferred) {
        List<String> predictions = new ArrayList<String>();
        for (String[] phrase : mPhrases) {
            String traditional = phrase.length > 2 ? phrase[2] : phrase[0];
            String form = tcPreferred ? traditional : phrase[0];
            if (form.length() > prefix.length()
                    && (phrase[0].startsWith(prefix) || traditional.startsWith(prefix))) {
                predictions.add(form.substring(prefix.length()));
            }
        }
        return predictions;
    }
}
