package com.motorola.inputmethod.base;

/**
 * Holds the bind action used by PinyinServiceControler.
 */
public class PinyinBaseConstVar {

    /**
     * Action used to bind the pinyin decoder service.
     */
    public static final String PINYIN_SERVICE_NAME = "com.motorola.inputmethod.gpinyin.Decoder_Service";

}
