/*
 * Runs each start request of a started service on its own background message thread, and gives
 * subclasses the application, the anonymous phone id and the version details. onStart and
 * onStartCommand queue every intent as a message, optionally delayed by its
 * START_DELAYED_MILLISECONDS extra, and MessageHandler hands it to handleServiceMessage on that
 * thread. Each queued message raises a use count on the application through acquireLock, each
 * handled one lowers it, and onDestroy releases whatever is left. stopIfIdle and handleMessage
 * share queueLock, so a stop never lands in the middle of a message, and stopRequested ends
 * queueing and handling once a stop succeeds.
 */
package com.brilevex.coverage;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.brilevex.common.CommonCONST;
import com.brilevex.common.BrilevexApplication;
import telsavan.log.AppLogger;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base service that exposes the application, the phone id and the version info
 * to its subclasses and hands every start request to a dedicated message thread.
 */
public abstract class BaseService extends android.app.Service {
    protected BrilevexApplication application;
    protected String versionName;
    protected int versionCode;
    protected String phoneId;
    protected Handler handler;
    /**
     * Set once stopSelfResult succeeds; from then on new starts are not queued and queued messages
     * are dropped without being handled.
     */
    private boolean stopRequested;
    private boolean handlingMessage;
    /**
     * Number of queued messages whose use count is still held on the application; onDestroy
     * releases exactly this many.
     */
    private AtomicInteger lockCount;
    private NotificationManager notificationManager;
    private volatile Looper looper;
    /**
     * Held by message handling, stopIfIdle and onDestroy, so these three never run at the same
     * time.
     */
    private Object queueLock;
    /**
     * Held while queueing and in onDestroy, so no message can be queued after the looper has quit.
     */
    private Object sendLock;
    private Handler messageHandler;
    
    public BaseService() {
        this.stopRequested = false;
        this.handlingMessage = false;
        this.lockCount = new AtomicInteger(0);
        this.queueLock = new Object();
        this.sendLock = new Object();
    }
    
    @Override
    public void onCreate() {
        super.onCreate();              
        
        stopRequested = false;
        application = (BrilevexApplication)getApplication();
        application.setupApplicationProfile(this);
        phoneId = CommonCONST.getAnonymousPhoneId(application);
        
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // On lookup failure the name carries the error text and versionCode becomes -1, so a
            // failed lookup can be told apart from a real version.
            versionName = "ERROR_GETTING_VERSION-" + e.getMessage();
            versionCode = -1;
        }
        
        notificationManager = (NotificationManager)this.getSystemService("notification");
        
        HandlerThread thread = new HandlerThread(this.getClass().getSimpleName() + " MessageThread");
        thread.start();
        this.looper = thread.getLooper();
        // Start requests go through messageHandler on the background looper, while handler below
        // is bound to the thread running onCreate, which for a service is the main thread.
        this.messageHandler = new MessageHandler(this.looper);
        
        this.handler = new Handler();
    }
    
    /**
    * Tells whether start requests are still waiting in the message queue.
    */
    protected boolean hasPendingMessages() {
        // Only code 0 is ever sent, so this reports any queued start request, including delayed
        // ones that are not yet due.
        return messageHandler.hasMessages(0);
    }
    
    /**
     * Wraps one start in a message: arg1 holds startId, obj holds the intent (possibly null), and
     * the delay from the extras, 0 when absent, sets when it runs; an extra of 2000 makes it run
     * two seconds later.
     */
    private void sendMessageToHandler2(int startId, Intent intent) {
        int delayMillisecondsBeforeRunning = 0;
        if(intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            // Extras are unparcelled with this class's loader so that custom parcelables inside
            // them can be read.
            extras.setClassLoader(BaseService.class.getClassLoader());

            try {
                delayMillisecondsBeforeRunning = extras.getInt("START_DELAYED_MILLISECONDS", 0);
            } catch (RuntimeException e) {
                // A failure while unparcelling is recorded by ParcelChecks and then thrown again
                // to the caller.
                ParcelChecks.rethrowParcelError(application, e);
            }
        }

        Message m = messageHandler.obtainMessage();
        m.arg1 = startId;
        m.obj = intent;
        m.what = 0;

        // Checked under sendLock so nothing is queued once onDestroy has quit the looper, and
        // acquireLock runs only for messages actually sent, keeping lockCount equal to the number
        // queued.
        synchronized(sendLock) {
            if(!stopRequested) {
                acquireLock(String.format("sendMessageToHandler() - service message #%d on %s with delay %dms. Has Pending messages = %s, message queue lock count BEFORE increment=%d", startId, this, delayMillisecondsBeforeRunning, hasPendingMessages(), lockCount.get()));
                messageHandler.sendMessageDelayed(m, delayMillisecondsBeforeRunning);
            }
        }
    }
    
    /**
     * Android framework callback.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        sendMessageToHandler2(startId, intent == null ? null : intent);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both entry points queue the same way; START_NOT_STICKY keeps the system from recreating
        // the service after killing it unless new start requests arrive.
        onStart(intent, startId);
        return START_NOT_STICKY;
    }
    
    /**
     * Attempt to stop the service.  Return true only if the service stopped.
     *
     * @param startId -1 to stop even when messages are still pending
     */
    protected boolean stopIfIdle(int startId) {
        boolean result = false;
        // Stops only when the application asks to free memory or isReady reports true, and then
        // only if nothing is queued, unless startId is -1; stopSelfResult itself is always passed
        // -1 whatever startId was.
        if(application.shouldFlushMemory() || isReady()) {
            synchronized(queueLock) {
                if(startId == -1 || !hasPendingMessages()) {
                    result = stopSelfResult(-1);
                    if(result) {
                        // From here sendMessageToHandler2 stops queueing and handleMessage skips
                        // both handling and release, leaving those locks to onDestroy.
                        stopRequested = true;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * All service implemenations need to implement this method so that we can determine
     * if the service should be stopped
     */
    protected abstract boolean isReady();
    
    /**
     * Reads the count once and calls releaseLock that many times; each call decrements lockCount,
     * so 3 held locks give 3 calls and leave the count at 0.
     */
    private void releaseLingeringLocks2(AtomicInteger nbLocks) {
        int locks = nbLocks.get();
        while(locks > 0) {
            releaseLock(String.format(this + ".releaseLingeringLocks() CLEANUP called authorizeKill (" + locks + " more to call), message queue lock count is now = %d", lockCount.get()));
            locks--;
        }
    }
    
    @Override
    public void onDestroy() {
        synchronized(sendLock) {
            synchronized(queueLock) {
                // sendLock blocks new sends and queueLock waits out a message in progress;
                // quitting the looper first drops queued messages, so their locks are released
                // only once, here.
                this.looper.quit();
                releaseLingeringLocks2(lockCount);
            }
        }
        // Removes everything posted on the main-thread handler so nothing from it runs after
        // destruction.
        handler.removeCallbacksAndMessages(null);
    }
    
    protected abstract void handleServiceMessage(Intent intent, int startId);
    
    /**
     * Runs on the background looper and handles each message while holding queueLock.
     */
    protected final class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message m) {
            Intent intent = (Intent)m.obj;
            // The delay is read again here only for the log text.
            int delayMillisecondsBeforeRunning = 0;
            if(intent != null && intent.getExtras() != null) {
                Bundle extras = intent.getExtras();
                extras.setClassLoader(BaseService.class.getClassLoader());

                try {
                    delayMillisecondsBeforeRunning = extras.getInt("START_DELAYED_MILLISECONDS", 0);
                } catch (RuntimeException e) {
                    ParcelChecks.rethrowParcelError(application, e);
                }
            }
            long t = System.currentTimeMillis();
            String.format("handleMessage() - service message #%d on %s with delay %dms.", m.arg1, BaseService.this, delayMillisecondsBeforeRunning);
            handlingMessage = true;
            synchronized(queueLock) {
                if(!stopRequested) {
                    // Any Throwable from the subclass is logged and swallowed, so the lock is
                    // still released and the message thread keeps running.
                    try {
                        handleServiceMessage(intent, m.arg1);
                    } catch(Throwable e) {
                        AppLogger.getInstance().writeThrowable(BaseService.this, e);
                    }
                }
                // After a stop the release is left to releaseLingeringLocks2 in onDestroy.
                if(!stopRequested) {
                    releaseLock(String.format("handleMessage() - service message #%d on %s with delay %dms. Has Pending messages = %s, message queue lock count BEFORE decrement=%d", m.arg1, BaseService.this, delayMillisecondsBeforeRunning, hasPendingMessages(), lockCount.get()));
                }
                // Logs the handling time in milliseconds, measured from t.
                AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", Thread.currentThread().getId(), BaseService.this.getClass().getSimpleName(), intent.getAction(), System.currentTimeMillis()-t);
                handlingMessage = false;
            }
        }
    }
    
    /**
     * Android framework callback.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only through start
        // requests.
        return null;
    }
    
    /**
     * Calls {@link android.app.Service#startForeground} through reflection. When that
     * fails, falls back on setForeground and posts the notification directly.
     * 
     * @param id
     *            Notification.
     * @param notification
     *            Notification to show in notification bar.
     */
    protected void startForegroundCompat(int id, Notification notification) {
        // A null notification does nothing. If startForeground cannot be found or called,
        // setForeground(true) is tried with any failure ignored, and the notification is then
        // posted under the same id through NotificationManager so that it still appears.
        if(notification != null) {
            // Mark this service as foreground
            try {
                Method startForeground = Service.class.getMethod("startForeground", new Class[] { int.class, Notification.class });
                Object[] setargs = { Integer.valueOf(id), notification };
                startForeground.invoke(this, setargs);
            } catch(Exception e) {
                try {
                    Method setForeground = Service.class.getMethod("setForeground", new Class[] { boolean.class });
                    Object[] setargs = { Boolean.TRUE };
                    setForeground.invoke(this, setargs);
                } catch(IllegalArgumentException e2) {
                } catch(SecurityException e2) {
                } catch(Throwable e2) {
                }
                // Fall back on the old API
                ((NotificationManager)getSystemService("notification"))
                        .notify(id, notification);
            }
        }
    }
    
    /**
     * Cancel the notification.
     * 
     * @param id
     *            indicate which notification need to be cancel.
     */
    private void cancelNotification(int id) {
        ((NotificationManager)getSystemService("notification")).cancel(id);
    }
    
    /**
     * Remove Service notification.
     * @param id indicate which notification need to be cancel.
     */
    protected void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
        try {
            // stopForeground(true) also removes the notification; when that call fails, the
            // fallback clears the foreground flag and cancels the id itself.
            Method setForeground = Service.class.getMethod("stopForeground", new Class[] { boolean.class });
            Object[] setargs = { Boolean.TRUE };
            setForeground.invoke(this, setargs);
        } catch(Exception e) {
            try {
                Method setForeground = Service.class.getMethod("setForeground", new Class[] { boolean.class });
                Object[] setargs = { Boolean.FALSE };
                setForeground.invoke(this, setargs);
            } catch(Throwable e2) {
            }
            // Fall back on the old API.
            cancelNotification(id);
        }
    }
    
    /**
     * Each acquire must be matched by exactly one releaseLock, or the application's use count
     * stays raised; the reason string is passed on to beginUse.
     */
    private void acquireLock(String reason) {
        lockCount.incrementAndGet();
        application.beginUse(reason);
    }

    private void releaseLock(String reason) {
        lockCount.decrementAndGet();
        application.endUseWithReason(reason);
    }
}
