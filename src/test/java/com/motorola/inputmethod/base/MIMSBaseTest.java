/*
 * Exercises MIMSBase in three states: started through ImeHarness with settings committed
 * beforehand, built bare with new, and started with a switcher whose calls are recorded.
 */
package com.motorola.inputmethod.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.RemoteException;

import com.motorola.inputmethod.stroke.ImeHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * MIMSBase as the switcher stand-in hosts it: settings over the binder, forwarding, entry points.
 */
@RunWith(RobolectricTestRunner.class)
public class MIMSBaseTest {

    @Test
    public void answersTheSwitchersSettings() {
        // The settings are committed before start(), the order these tests keep.
        ImeHarness.settings().putInt("ime_config_vibrate_duration", 30)
                .putBoolean("ime_config_sound", true).putString("ime_name", "stroke").commit();
        MIMSBase base = ImeHarness.start().ime();
        assertEquals(30, base.getImeCfgInt("ime_config_vibrate_duration"));
        assertTrue(base.getImeCfgBool("ime_config_sound"));
        // ime_config_vibrate was never written, so false is the value given for a missing boolean.
        assertFalse(base.getImeCfgBool("ime_config_vibrate"));
        assertEquals("stroke", base.getImeCfgString("ime_name"));
        // A started base reports no error, and key 7 reports enabled.
        assertFalse(base.getErrorState());
        assertTrue(base.isKeyEnabled(7));
    }

    @Test
    public void unattachedFallsBack() {
        // Built without the harness: ints read 0, strings read null, keys stay enabled, and no
        // connection or inflater is returned.
        MIMSBase base = new MIMSBase();
        assertEquals(0, base.getImeCfgInt("ime_config_vibrate_duration"));
        assertNull(base.getImeCfgString("ime_name"));
        assertTrue(base.isKeyEnabled(7));
        assertNull(base.getCurrentInputConnection());
        assertNull(base.getLayoutInflater());
    }

    @Test
    public void forwardsToTheSwitcherAndTakesItsCalls() throws RemoteException {
        ImeHarness ime = ImeHarness.start();
        MIMSBase base = ime.ime();
        // Text committed through base's connection is read back through the harness's text().
        base.getCurrentInputConnection().commitText("字", 1);
        assertEquals("字", ime.text());
        base.popupInputModeDlg();
        base.popupLayoutDlg();
        // Each dialog request is recorded once, as the same "fd" entry.
        assertEquals(Arrays.asList("fd"), ime.switcher().mModeDialogs);
        assertEquals(Arrays.asList("fd"), ime.switcher().mLayoutDialogs);
        assertTrue(ime.switcher().getMimsBase().iCanShowCandidateViewAtStartUp());
        base.requestHideSelf(0);
        // After requestHideSelf(0), the switcher reports its input view hidden.
        assertFalse(ime.switcher().isInputViewShown());
    }
}
