package com.motorola.inputmethod.base;

/**
 * Holds the bind action and package used by PinyinServiceControler.
 */
public class PinyinBaseConstVar {

    /**
     * Action used to bind the pinyin decoder service.
     */
    public static final String PINYIN_SERVICE_NAME = "com.motorola.inputmethod.gpinyin.Decoder_Service";

    /**
     * Package of the pinyin decoder service; Android binds only intents that name it.
     */
    public static final String PINYIN_SERVICE_PACKAGE = "com.motorola.inputmethod.gpinyin";

}
