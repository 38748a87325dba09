package com.zensavan.shortcutexecutors;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import java.util.HashSet;

/**
 * Stand-in for the companion executor app's Messenger service (another program, not part of this
 * build): message 1 answers the permission flags it holds (1 call, 2 volume, 4 write settings),
 * message 2 the ids of the actions it carries out.
 */
public class ExecutorService extends Service {
    static final int[] METHODS = {10, 11, 20, 21, 22, 1000, 1001, 1002, 2000, 2001};

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Message reply = Message.obtain(null, msg.what);
            if (msg.what == 1) {
                reply.arg1 = (granted(Manifest.permission.CALL_PHONE) ? 1 : 0)
                        | (granted(Manifest.permission.MODIFY_AUDIO_SETTINGS) ? 2 : 0)
                        | (Settings.System.canWrite(ExecutorService.this) ? 4 : 0);
            } else if (msg.what == 2) {
                HashSet<Integer> methods = new HashSet<>();
                for (int m : METHODS) methods.add(m);
                Bundle data = new Bundle();
                data.putSerializable("methods", methods);
                reply.setData(data);
            } else {
                return;
            }
            try {
                msg.replyTo.send(reply);
            } catch (RemoteException ignored) {
            }
        }
    });

    private boolean granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
