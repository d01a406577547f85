package com.motorola.inputmethod.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.motorola.inputmethod.stubs.PinyinDecoderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Binding the pinyin decoder service through PinyinServiceControler.
 */
@RunWith(RobolectricTestRunner.class)
public class PinyinServiceControlerTest {

    @Test
    public void startBindsGetServiceAnswersAndStopUnbinds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(PinyinBaseConstVar.PINYIN_SERVICE_NAME)
                .setPackage(PinyinBaseConstVar.PINYIN_SERVICE_PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(PinyinBaseConstVar.PINYIN_SERVICE_PACKAGE, "Decoder"),
                Robolectric.buildService(PinyinDecoderService.class).create().get().onBind(intent));
        PinyinServiceControler controler = new PinyinServiceControler();

        assertTrue(controler.start(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, controler.getService().imGetPredictsNumNoUADWithTcPrefix("国"));

        controler.stop();
        // stop must unbind exactly once and drop its service reference, so getService answers null
        // until the next start.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertNull(controler.getService());
        // Started again, it binds again.
        assertTrue(controler.start(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, controler.getService().imGetPredictsNumNoUADWithTcPrefix("国"));
    }
}
