/*
 * Bound service that, when a client asks through a Messenger, serializes the platform's battery
 * statistics object into bytes and streams them back to the request's replyTo Messenger. Replies
 * come as a what 2 message carrying the total size, then what 3 messages, each carrying an
 * in-order chunk of at most 1024 bytes. Whenever the data is dropped, a what 4 failure message is
 * sent. The handler runs on the main looper, and the messenger lives from the first bind until
 * unbind, which also stops the service.
 */
package lib3c.battery;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import app.power.stats.BatteryStatsReader;

import java.lang.reflect.Method;

@SuppressLint("Registered")
public class at_gather_stats extends Service
{
    public static class StatsHandler extends Handler
    {
        public Context appContext;

        public StatsHandler(final Context app)
        {
            // The handler is bound to the main looper whatever the calling thread, so the
            // serialization and the 50 ms retry pause below run on that thread.
            super(Looper.getMainLooper());
            appContext = app.getApplicationContext();
        }

        @Override
        public void handleMessage(final Message msg)
        {
            switch (msg.what)
            {
                // Only what 1 is handled; any other message code is ignored and gets no reply.
                case 1:
                {
                    // Serialize battery stats and send them back in chunks
                    BatteryStatsReader helper = new BatteryStatsReader(appContext, -1L);
                    // Stats are loaded explicitly when the reader did not produce them on
                    // construction.
                    if (helper.batteryStats == null)
                    {
                        helper.loadStats();
                    }
                    Parcel p = null;
                    if (helper.batteryStats != null)
                    {
                        try
                        {
                            // writeToParcel is looked up on the internal implementation class
                            // through the reader's context class loader and invoked with flags 0;
                            // on failure the obtained parcel is recycled and dropped, which leads
                            // to the failure reply.
                            Class<?> kls = helper.context.getClassLoader().loadClass("com.android.internal.os.BatteryStatsImpl");
                            Method m = kls.getMethod("writeToParcel", Parcel.class, int.class);
                            p = Parcel.obtain();
                            m.invoke(helper.batteryStats, p, 0);
                        }
                        catch (Exception e)
                        {
                            Log.e("3c.stats", "Failed to save battery stats references", e);
                            if (p != null)
                            {
                                p.recycle();
                            }
                            p = null;
                        }
                    }
                    byte[] data = null;
                    if (p != null)
                    {
                        // The parcel is flattened to raw bytes and recycled right away, so only
                        // data is used from here on.
                        data = p.marshall();
                        Log.v("3c.stats", "Preparing reply size:" + data.length);
                        p.recycle();
                    }
                    else
                    {
                        Log.e("3c.stats", "Could not gather statistics");
                    }
                    if (data != null)
                    {
                        int size = data.length;
                        boolean sent = true;
                        // The size message precedes every chunk; if sending it fails, data is
                        // cleared and no chunks go out.
                        Message sizeReply = obtainMessage();
                        Bundle sizeBundle = new Bundle();
                        sizeBundle.putInt("size", size);
                        sizeReply.setData(sizeBundle);
                        sizeReply.what = 2;
                        try
                        {
                            msg.replyTo.send(sizeReply);
                        }
                        catch (RemoteException e)
                        {
                            Log.e("3c.stats", "Failed to send reply chunk size", e);
                            sent = false;
                            data = null;
                        }
                        if (sent)
                        {
                            // Every chunk is 1024 bytes except the last: a 2500-byte payload goes
                            // out as 1024, 1024 and 452 bytes.
                            for (int i = 0; i < data.length; i += 1024)
                            {
                                int chunkSize = data.length - i;
                                if (chunkSize > 1024)
                                {
                                    chunkSize = 1024;
                                }
                                byte[] chunk = new byte[chunkSize];
                                System.arraycopy(data, i, chunk, 0, chunkSize);
                                sent = true;
                                Message reply = obtainMessage();
                                Bundle rb = new Bundle();
                                rb.putByteArray("chunk", chunk);
                                reply.setData(rb);
                                reply.what = 3;
                                // A failed send is retried once after 50 ms; a second failure
                                // stops the loop and clears data, so the client gets the failure
                                // reply after whatever chunks already arrived.
                                try
                                {
                                    msg.replyTo.send(reply);
                                }
                                catch (RemoteException e)
                                {
                                    // retry once after a short pause
                                    try
                                    {
                                        SystemClock.sleep(50);
                                        msg.replyTo.send(reply);
                                    }
                                    catch (RemoteException e2)
                                    {
                                        Log.e("3c.stats", "Failed twice to send reply chunk " + i, e2);
                                        sent = false;
                                    }
                                }
                                if (!sent)
                                {
                                    data = null;
                                    break;
                                }
                            }
                        }
                    }
                    // data is null here when the stats could not be written, the size send failed,
                    // or a chunk failed twice.
                    if (data == null)
                    {
                        sendFailure(msg);
                    }
                    break;
                }
            }
        }

        /**
         * Sends a bare what 4 message to the requester; a failure to deliver it is only logged.
         */
        public final void sendFailure(final Message msg)
        {
            Message reply = obtainMessage();
            reply.what = 4;
            try
            {
                msg.replyTo.send(reply);
            }
            catch (RemoteException e)
            {
                Log.e("3c.stats", "Failed to send failure information", e);
            }
        }
    }

    public Messenger messenger;

    public at_gather_stats()
    {
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        // One messenger and handler serve every bind until onUnbind clears the field.
        if (messenger == null)
        {
            messenger = new Messenger(new StatsHandler(this));
        }
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(final Intent intent)
    {
        // The messenger is cleared so that a later onBind builds a new one, and returning false
        // requests no onRebind.
        messenger = null;
        stopSelf();
        return false;
    }
}
