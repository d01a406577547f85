/*
 * Builds the whole layout once, in the constructor, by walking the XML and placing keys left to
 * right within a row and rows top to bottom. The result is a flat key list that the view uses for
 * drawing and hit testing. Sizes cascade: the Keyboard element overrides the built-in
 * tenth-of-display defaults, a Row overrides the keyboard and a Key overrides its row. The running
 * position exists only inside loadKeyboard. The shift flag only records a state for the view to
 * read.
 */
package com.motorola.inputmethod.stroke;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.util.Xml;

import java.util.ArrayList;
import java.util.List;

/**
 * A soft keyboard loaded from an XML file of Keyboard, Row and Key elements. Widths and
 * horizontal gaps are dimensions or fractions (%p) of the display width; heights and vertical
 * gaps are dimensions or fractions of the display height. Rows and keys whose keyboardMode is
 * set and differs from the keyboard's mode are left out.
 */
public class Keyboard {

    private static final String TAG_KEYBOARD = "Keyboard";
    private static final String TAG_ROW = "Row";
    private static final String TAG_KEY = "Key";

    /** Edge flags, as rowEdgeFlags and keyEdgeFlags give them. */
    public static final int EDGE_LEFT = 0x01;
    public static final int EDGE_RIGHT = 0x02;
    public static final int EDGE_TOP = 0x04;
    public static final int EDGE_BOTTOM = 0x08;

    /**
     * Keyboard-level defaults. The constructor sets them and the Keyboard element overwrites them.
     * Rows read them through their parent, so they only apply to rows that come after that
     * element.
     */
    private int mDefaultWidth;
    private int mDefaultHeight;
    private int mDefaultHorizontalGap;
    private int mDefaultVerticalGap;

    private boolean mShifted;

    /**
     * Grown as keys and rows are placed; they are the bounds the view measures against.
     */
    private int mTotalWidth;
    private int mTotalHeight;

    /**
     * Bases for %p fractions: widths and horizontal gaps use the width, heights and vertical gaps
     * use the height.
     */
    private int mDisplayWidth;
    private int mDisplayHeight;

    /** The keyboard mode given at construction; 0 keeps only rows and keys without a mode. */
    private int mKeyboardMode;

    /**
     * Keys in document order, with keys of skipped modes absent; the view's key indices follow
     * this order.
     */
    private List<Key> mKeys = new ArrayList<Key>();

    /**
     * Loads a keyboard with mode 0.
     *
     * @param context the context to read resources from
     * @param xmlLayoutResId the keyboard XML
     */
    public Keyboard(Context context, int xmlLayoutResId) {
        this(context, xmlLayoutResId, 0);
    }

    /**
     * Loads a keyboard, keeping the rows and keys of the given mode and those without a mode.
     *
     * @param context the context to read resources from
     * @param xmlLayoutResId the keyboard XML
     * @param modeId the keyboard mode
     */
    public Keyboard(Context context, int xmlLayoutResId, int modeId) {
        Resources res = context.getResources();
        mDisplayWidth = res.getDisplayMetrics().widthPixels;
        mDisplayHeight = res.getDisplayMetrics().heightPixels;
        // A default key is a tenth of the display width and square. For example, a 1080-pixel-wide
        // display gives 108×108.
        mDefaultWidth = mDisplayWidth / 10;
        mDefaultHeight = mDefaultWidth;
        mKeyboardMode = modeId;
        // Parsing runs last because rows and keys read the display sizes, defaults and mode set
        // above.
        loadKeyboard(res, res.getXml(xmlLayoutResId));
    }

    public List<Key> getKeys() {
        return mKeys;
    }

    /** Returns the total height of the rows, in pixels. */
    public int getHeight() {
        return mTotalHeight;
    }

    /** Returns the width of the widest row, in pixels. */
    public int getMinWidth() {
        return mTotalWidth;
    }

    public boolean isShifted() {
        return mShifted;
    }

    /**
     * Sets the shift state.
     *
     * @return true if the state changed
     */
    public boolean setShifted(boolean shiftState) {
        // The return value lets a caller redraw only when the state actually changes.
        if (mShifted != shiftState) {
            mShifted = shiftState;
            return true;
        }
        return false;
    }

    /**
     * Reads a dimension, or a fraction of base, at index; defValue if it is absent.
     */
    static int getDimensionOrFraction(TypedArray a, int index, int base, int defValue) {
        // peekValue returns null when the attribute is absent, which selects the default.
        TypedValue value = a.peekValue(index);
        if (value == null) {
            return defValue;
        }
        if (value.type == TypedValue.TYPE_DIMENSION) {
            return a.getDimensionPixelOffset(index, defValue);
        } else if (value.type == TypedValue.TYPE_FRACTION) {
            // Both base arguments are the same, so "%" and "%p" both scale against the display
            // size. For example, 10%p of 1080 gives 108 after rounding.
            return Math.round(a.getFraction(index, base, base, defValue));
        }
        // Any other value type, such as a plain integer, is ignored and the default is used.
        return defValue;
    }

    /**
     * Parses the keyboard XML. A Row or Key of another mode is skipped with all it contains.
     */
    private void loadKeyboard(Resources res, XmlResourceParser parser) {
        // currentRow keeps the last row after it ends. A Key that appears before any Row is
        // ignored.
        Row currentRow = null;
        boolean inKey = false;
        boolean skipRow = false;
        int x = 0;
        int y = 0;
        Key key = null;
        try {
            int event;
            while ((event = parser.next()) != XmlResourceParser.END_DOCUMENT) {
                if (event == XmlResourceParser.START_TAG) {
                    String tag = parser.getName();
                    if (TAG_KEYBOARD.equals(tag)) {
                        parseKeyboardAttributes(res, parser);
                    } else if (TAG_ROW.equals(tag)) {
                        // x restarts at each row while y carries on from the rows placed so far.
                        x = 0;
                        currentRow = new Row(res, this, parser);
                        // Mode 0 means the row belongs to every mode.
                        skipRow = currentRow.mode != 0 && currentRow.mode != mKeyboardMode;
                        if (skipRow) {
                            // Skipping consumes the row's end tag, so y is not advanced and the
                            // following rows close up the space.
                            skipToEndOf(parser, TAG_ROW);
                        }
                    } else if (TAG_KEY.equals(tag) && currentRow != null) {
                        // The Key is built, reading its attributes, before its mode is known, and
                        // is then dropped if the mode does not match.
                        key = new Key(res, currentRow, x, y, parser);
                        if (key.mode != 0 && key.mode != mKeyboardMode) {
                            // skipToEndOf consumes the key's end tag, so inKey stays false and the
                            // x position is unchanged for the next key.
                            skipToEndOf(parser, TAG_KEY);
                            continue;
                        }
                        inKey = true;
                        // The next key starts after this key's gap and width, and the widest row
                        // sets mTotalWidth. For example, three keys with gap 5 and width 100 reach
                        // 315.
                        x += key.gap + key.width;
                        if (x > mTotalWidth) {
                            mTotalWidth = x;
                        }
                        mKeys.add(key);
                    }
                } else if (event == XmlResourceParser.END_TAG) {
                    // A Key's end tag only clears inKey. Only a Row's end tag advances y.
                    if (inKey) {
                        inKey = false;
                    } else if (TAG_ROW.equals(parser.getName()) && !skipRow && currentRow != null) {
                        // Rows advance by the row's default height, not by its tallest key, and
                        // the total leaves out the gap after the last row. For example, two rows
                        // 100 high with gap 10 give y 220 and a total of 210.
                        y += currentRow.verticalGap + currentRow.defaultHeight;
                        mTotalHeight = y - currentRow.verticalGap;
                    }
                }
            }
        } catch (Exception e) {
            // Any parse, attribute or number error becomes an IllegalArgumentException, and
            // finally closes the parser on both paths.
            throw new IllegalArgumentException("Cannot parse keyboard XML", e);
        } finally {
            parser.close();
        }
    }

    private void skipToEndOf(XmlResourceParser parser, String tag) throws Exception {
        int event;
        while ((event = parser.next()) != XmlResourceParser.END_DOCUMENT) {
            // Reads events until the end tag with this name, or until the document ends.
            if (event == XmlResourceParser.END_TAG && tag.equals(parser.getName())) {
                break;
            }
        }
    }

    private void parseKeyboardAttributes(Resources res, XmlResourceParser parser) {
        TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.Moto_Keyboard);
        mDefaultWidth = getDimensionOrFraction(a, R.styleable.Moto_Keyboard_keyWidth,
                mDisplayWidth, mDefaultWidth);
        mDefaultHeight = getDimensionOrFraction(a, R.styleable.Moto_Keyboard_keyHeight,
                mDisplayHeight, mDefaultHeight);
        // Gaps default to 0 at keyboard level, whereas key size defaults come from the
        // constructor.
        mDefaultHorizontalGap = getDimensionOrFraction(a, R.styleable.Moto_Keyboard_horizontalGap,
                mDisplayWidth, 0);
        mDefaultVerticalGap = getDimensionOrFraction(a, R.styleable.Moto_Keyboard_verticalGap,
                mDisplayHeight, 0);
        a.recycle();
    }

    /**
     * A row of keys: the defaults its keys take, its edge flags and its keyboard mode.
     */
    public static class Row {
        public int defaultWidth;
        public int defaultHeight;
        public int defaultHorizontalGap;
        public int verticalGap;
        public int rowEdgeFlags;
        public int mode;

        /**
         * Gives the row's keys access to the display sizes for fractions.
         */
        Keyboard parent;

        public Row(Resources res, Keyboard parent, XmlResourceParser parser) {
            this.parent = parent;
            // The first pass reads the size attributes that keyboard, rows and keys share. The
            // second reads the row-only edge flags and mode.
            TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser),
                    R.styleable.Moto_Keyboard);
            defaultWidth = getDimensionOrFraction(a, R.styleable.Moto_Keyboard_keyWidth,
                    parent.mDisplayWidth, parent.mDefaultWidth);
            defaultHeight = getDimensionOrFraction(a, R.styleable.Moto_Keyboard_keyHeight,
                    parent.mDisplayHeight, parent.mDefaultHeight);
            defaultHorizontalGap = getDimensionOrFraction(a,
                    R.styleable.Moto_Keyboard_horizontalGap,
                    parent.mDisplayWidth, parent.mDefaultHorizontalGap);
            verticalGap = getDimensionOrFraction(a, R.styleable.Moto_Keyboard_verticalGap,
                    parent.mDisplayHeight, parent.mDefaultVerticalGap);
            a.recycle();
            a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.Moto_Keyboard_Row);
            rowEdgeFlags = a.getInt(R.styleable.Moto_Keyboard_Row_rowEdgeFlags, 0);
            mode = a.getInt(R.styleable.Moto_Keyboard_Row_keyboardMode, 0);
            a.recycle();
        }
    }

    /**
     * A key: its codes, label or icon, output text, place and size, and its pressed state.
     */
    public static class Key {
        /**
         * An empty state array draws the normal background, and the pressed one selects the
         * pressed variant of a state-list background.
         */
        private static final int[] KEY_STATE_NORMAL = {};
        private static final int[] KEY_STATE_PRESSED = {android.R.attr.state_pressed};

        /** The codes the key sends; the first is its primary code. */
        public int[] codes;
        public CharSequence label;
        public Drawable icon;
        /** Text sent with onText instead of the codes, if set. */
        public CharSequence text;
        public int x;
        public int y;
        public int width;
        public int height;
        /** The gap before the key. */
        public int gap;
        public int edgeFlags;
        public boolean pressed;
        public boolean repeatable;
        /** The number shown with the key's letters; a long press on its index position sends it. */
        public int indexCode;
        public int indexPosition;
        /** The keyboard mode of the key; 0 for every mode. */
        int mode;

        public Key(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
            TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser),
                    R.styleable.Moto_Keyboard);
            // Sizes and the gap fall back to the row's defaults, which in turn fell back to the
            // keyboard's.
            width = getDimensionOrFraction(a, R.styleable.Moto_Keyboard_keyWidth,
                    parent.parent.mDisplayWidth, parent.defaultWidth);
            height = getDimensionOrFraction(a, R.styleable.Moto_Keyboard_keyHeight,
                    parent.parent.mDisplayHeight, parent.defaultHeight);
            gap = getDimensionOrFraction(a, R.styleable.Moto_Keyboard_horizontalGap,
                    parent.parent.mDisplayWidth, parent.defaultHorizontalGap);
            a.recycle();
            // The gap lies before the key, so the key starts past it. loadKeyboard then advances
            // by gap plus width.
            this.x = x + gap;
            this.y = y;

            a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.Moto_Keyboard_Key);
            mode = a.getInt(R.styleable.Moto_Keyboard_Key_keyboardMode, 0);
            TypedValue codesValue = new TypedValue();
            // The codes attribute is either a single integer or a comma-separated string. An
            // absent attribute matches neither type and leaves codes null.
            a.getValue(R.styleable.Moto_Keyboard_Key_codes, codesValue);
            if (codesValue.type == TypedValue.TYPE_INT_DEC
                    || codesValue.type == TypedValue.TYPE_INT_HEX) {
                codes = new int[] { codesValue.data };
            } else if (codesValue.type == TypedValue.TYPE_STRING) {
                // For example, "97, 98" gives {97, 98}. A non-numeric entry makes parseInt throw,
                // which loadKeyboard rethrows as IllegalArgumentException.
                codes = parseCsv(codesValue.string.toString());
            }
            // The row's edges are added to the key's own.
            edgeFlags = parent.rowEdgeFlags
                    | a.getInt(R.styleable.Moto_Keyboard_Key_keyEdgeFlags, 0);
            indexPosition = a.getInt(R.styleable.Moto_Keyboard_Key_indexPosition, 0);
            indexCode = a.getInt(R.styleable.Moto_Keyboard_Key_indexCode, 0);
            repeatable = a.getBoolean(R.styleable.Moto_Keyboard_Key_isRepeatable, false);
            text = a.getText(R.styleable.Moto_Keyboard_Key_keyOutputText);
            label = a.getText(R.styleable.Moto_Keyboard_Key_keyLabel);
            icon = a.getDrawable(R.styleable.Moto_Keyboard_Key_keyIcon);
            if (icon != null) {
                // Bounds start at the intrinsic size; the view sets its own bounds again when it
                // draws the key.
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            }
            a.recycle();
            if (label != null) {
                label = label.toString();
            }
            // Without codes, a label's first character becomes the code: for example, label "a"
            // gives {97}. Failing that, {0} is used, so codes always has at least one element for
            // codes[0] to read.
            if (codes == null && label != null && label.length() > 0) {
                codes = new int[] { label.charAt(0) };
            }
            if (codes == null) {
                codes = new int[] { 0 };
            }
        }

        private static int[] parseCsv(String value) {
            String[] parts = value.split(",");
            int[] values = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                values[i] = Integer.parseInt(parts[i].trim());
            }
            return values;
        }

        /**
         * Whether the point is on the key. A key on an edge of the keyboard also takes the
         * points beyond that edge.
         */
        public boolean isInside(int x, int y) {
            // On each side, a point passes if it is within the key's start or end on that axis, or
            // if the key has that edge and the point is still short of the opposite side. For
            // example, a key at x 0 and width 100 with EDGE_LEFT takes x = -5, and without the
            // flag it does not.
            boolean leftEdge = (edgeFlags & EDGE_LEFT) != 0;
            boolean rightEdge = (edgeFlags & EDGE_RIGHT) != 0;
            boolean topEdge = (edgeFlags & EDGE_TOP) != 0;
            boolean bottomEdge = (edgeFlags & EDGE_BOTTOM) != 0;
            return (x >= this.x || (leftEdge && x < this.x + this.width))
                    && (x < this.x + this.width || (rightEdge && x >= this.x))
                    && (y >= this.y || (topEdge && y < this.y + this.height))
                    && (y < this.y + this.height || (bottomEdge && y >= this.y));
        }

        /** Returns the drawable state for the key background: pressed or normal. */
        public int[] getCurrentDrawableState() {
            return pressed ? KEY_STATE_PRESSED : KEY_STATE_NORMAL;
        }
    }
}
