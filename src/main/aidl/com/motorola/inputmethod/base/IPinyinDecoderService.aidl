package com.motorola.inputmethod.base;

/**
 * The pinyin decoder service, asked for the words that follow a prefix.
 */
interface IPinyinDecoderService {
    int imGetPredictsNumNoUADWithTcPrefix(String prefix);
    List<String> imGetPredictListWithTcPreference(int start, int count, String prefix, boolean tcPreferred);
}
