package com.motorola.inputmethod.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the pinyin decoder service. mService is set asynchronously in onServiceConnected, so
 * getService returns null until the connection is up.
 */
public class PinyinServiceControler {
    private PinyinServiceConnection mServiceConnection;

    private IPinyinDecoderService mService;

    /*
     * Function to start the pinyin service: Return "true" if the requested service
     * has been, or is being started, otherwise, return "false".
     */
    public boolean start(Context context) {
        // While mService is set, this returns true without binding again. One connection object is
        // reused across calls.
        boolean retval = true;
        if (null == mService) {
            Intent serviceIntent = new Intent(PinyinBaseConstVar.PINYIN_SERVICE_NAME)
                    .setPackage(PinyinBaseConstVar.PINYIN_SERVICE_PACKAGE);
            if (mServiceConnection == null) {
                mServiceConnection = new PinyinServiceConnection();
            }

            mContext = context;

            if (!context.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
                retval = false;
            }
        }
        return retval;
    }

    /*
     * Function to stop the pinyin service
     * 
     * If the application intends to use remote object interface
     * (IPinyinDecoderService) again later on, it needs to use start() function
     * to start service before that.
     */
    public boolean stop() {
        // Unbinds with the context and connection recorded by start, so start must have been
        // called first.
        mContext.unbindService(mServiceConnection);
        mService = null;
        return true;
    }

    /*
     * Function to get remote interface IPinyinDecoderService object if there is
     * any. If the interface cannot be available and the response is
     * unpredictable, the application should make sure the start() has been
     * called before that.
     */
    public IPinyinDecoderService getService() {
        return mService;
    }

    private class PinyinServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IPinyinDecoderService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private Context mContext;

}
