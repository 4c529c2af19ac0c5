package ccc71.at.system;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.service.binder.HelperBinder;

/**
 * Each bind hands out a new HelperBinder bound to this service.
 */
public class helper_service extends Service {

    @Override
    public IBinder onBind(Intent intent) {
    	HelperBinder localBinder = new HelperBinder(this);
        return localBinder;
    }
}
