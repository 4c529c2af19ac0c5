package ccc71.at.system;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import device.control.SystemHelperImpl;

/**
 * Each bind hands out a new SystemHelperImpl bound to this service.
 */
public class helper_service extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new SystemHelperImpl(this);
    }
}
