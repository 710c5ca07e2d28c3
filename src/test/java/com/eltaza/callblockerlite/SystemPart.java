package com.eltaza.callblockerlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import devicestubs.DeviceProvider;

/**
 * The part Android plays around the app on a phone, which Robolectric leaves undone: it answers
 * each permission request as the user would, runs CBLService when the app starts it, lists it as
 * running, hands a bind the service's own binder, destroys it when the app stops it, starts the
 * activities the app starts and hands their results back. The start and the tests both drive the
 * app through it; robolectric.properties installs its three shadows.
 */
public class SystemPart {

    /**
     * Keeps every permission request in order, where Robolectric keeps only the last. Android
     * cancels a request made while another is open; here each one is also answered in turn, as if
     * the user had been asked for each.
     */
    @Implements(Activity.class)
    public static class QueueingShadowActivity extends ShadowActivity {
        static final List<Object[]> requests = new ArrayList<>();
        @RealObject Activity activity;

        @Implementation
        protected void requestPermissions(String[] permissions, int requestCode) {
            super.requestPermissions(permissions, requestCode);
            queue();
        }

        @Implementation
        protected void requestPermissions(String[] permissions, int requestCode, int deviceId) {
            super.requestPermissions(permissions, requestCode, deviceId);
            queue();
        }

        private void queue() {
            PermissionsRequest request = getLastRequestedPermission();
            if (requests.isEmpty() || requests.get(requests.size() - 1)[1] != request) {
                requests.add(new Object[]{activity, request});
            }
        }
    }

    /**
     * Android's list of running services follows each start and stop at once: the starts and
     * stops the app has made are carried out before it reads the list.
     */
    @Implements(ActivityManager.class)
    public static class RunningServicesShadow extends ShadowActivityManager {
        @Implementation
        protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
            if (current != null) {
                current.runServices();
            }
            return super.getRunningServices(maxNum);
        }
    }

    /**
     * Keeps each startService in order: Robolectric lists a bindService among the started
     * services too, where Android only binds.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ServiceStartsShadow extends ShadowContextImpl {
        @Implementation
        protected ComponentName startService(Intent service) {
            starts.add(service);
            return super.startService(service);
        }
    }

    private static final List<Intent> starts = new ArrayList<>();
    private static SystemPart current;
    public final Application app = RuntimeEnvironment.getApplication();
    /** How the user answers permission prompts. */
    public boolean allowPermissions = true;
    private ServiceController<CBLService> service;
    private boolean serviceCreated;
    private int startId;
    private final Map<Activity, ActivityController<? extends Activity>> activities = new HashMap<>();

    public SystemPart() {
        current = this;
        QueueingShadowActivity.requests.clear();
        starts.clear();
        DeviceProvider provider = Robolectric.setupContentProvider(DeviceProvider.class, ContactsContract.AUTHORITY);
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, provider);
        newService();
        setRunning(false);
    }

    /** The running CBLService, or null. */
    public CBLService service() {
        return serviceCreated ? service.get() : null;
    }

    /** Whether the app holds a binding to CBLService. */
    public boolean serviceBound() {
        return shadowOf(app).getBoundServiceConnections().size()
                > shadowOf(app).getUnboundServiceConnections().size();
    }

    /** The phone restarts: the running service goes, then BOOT_COMPLETED is sent. */
    public void reboot() {
        if (serviceCreated) {
            service.destroy();
            newService();
            setRunning(false);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
    }

    /** The phone's broadcast of a call state, with the caller's number when it rings. */
    public void phoneState(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        settle();
    }

    /** A contact saved on the phone, with its numbers. */
    public void contact(String name, String... numbers) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        Uri uri = app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContentUris.parseId(uri));
            phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
        }
    }

    /** The notification CBLService keeps in the status bar, or null. */
    public Notification postedNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(100);
    }

    /** Starts the app from its launcher, as the home screen does. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return start(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Launches the app and follows its hand-over to the main screen. */
    public CallBlockerLiteMainActivity launchMain() {
        return (CallBlockerLiteMainActivity) follow(follow(launch()));
    }

    /** Creates, starts and resumes the activity the intent names. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, delivered(intent)).setup();
            activities.put(controller.get(), controller);
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the next activity that {@code from} started, waiting up to 5 s for it. */
    public <T extends Activity> T follow(Activity from) {
        Intent next = nextStarted(from);
        for (int waited = 0; next == null && waited < 5000; waited += 20) {
            sleep(20);
            settle();
            next = nextStarted(from);
        }
        if (next == null) {
            throw new IllegalStateException(from + " started no activity");
        }
        if (from.isFinishing()) {
            close(from);
        }
        return start(next);
    }

    /** The next activity intent {@code from} started, past the permission prompts, or null. */
    public Intent nextStarted(Activity from) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
        return next;
    }

    /** Hands a finished activity's result to the one that started it, as the system does. */
    public void finishTo(Activity child, Activity parent) {
        Intent result = shadowOf(child).getResultIntent();
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                result == null ? null : delivered(result));
        close(child);
    }

    /**
     * An intent as the receiving activity gets it: Android parcels each intent it passes on, so
     * the receiver holds copies of the extras, never the sender's own objects.
     */
    private static Intent delivered(Intent intent) {
        Intent copy = parceled(intent, Intent.CREATOR);
        copy.setExtrasClassLoader(SystemPart.class.getClassLoader());
        return copy;
    }

    /** The value written to a parcel and read back from it. */
    private static <T extends Parcelable> T parceled(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Android destroys an activity in the background (its process killed to free memory) and
     * creates it anew when the user comes back to it, from the state it saved, read back from a
     * parcel.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T recreateFromSavedState(T activity) {
        ActivityController<T> old = (ActivityController<T>) activities.remove(activity);
        Bundle state = new Bundle();
        old.pause().saveInstanceState(state).stop().destroy();
        Bundle saved = parceled(state, Bundle.CREATOR);
        saved.setClassLoader(activity.getClassLoader());
        ActivityController<T> controller = Robolectric.buildActivity((Class<T>) activity.getClass(),
                activity.getIntent()).setup(saved);
        activities.put(controller.get(), controller);
        settle();
        return controller.get();
    }

    /** Closes an activity (Back, or the app swiped away). */
    public void close(Activity activity) {
        ActivityController<? extends Activity> controller = activities.remove(activity);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        settle();
    }

    /** Runs the main looper and the system's part until the app has nothing left to do. */
    public void settle() {
        for (int quiet = 0; quiet < 5; ) {
            // Services first: Android runs a started service's onStartCommand before it hands a
            // client the connection made with it.
            boolean worked = answerPermissions() | runServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (worked) {
                quiet = 0;
            } else {
                quiet++;
                sleep(20);
            }
        }
    }

    private boolean answerPermissions() {
        List<Object[]> requests = QueueingShadowActivity.requests;
        boolean worked = !requests.isEmpty();
        while (!requests.isEmpty()) {
            Object[] pending = requests.remove(0);
            Activity activity = (Activity) pending[0];
            ShadowActivity.PermissionsRequest request = (ShadowActivity.PermissionsRequest) pending[1];
            int[] results = new int[request.requestedPermissions.length];
            if (allowPermissions) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            } else {
                shadowOf(app).denyPermissions(request.requestedPermissions);
                java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            if (!activity.isDestroyed()) {
                // The permission screen's answer, handed back the way Android hands it back.
                Intent answer = new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                ReflectionHelpers.callInstanceMethod(activity, "dispatchRequestPermissionsResult",
                        ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
            }
        }
        return worked;
    }

    private boolean runServices() {
        boolean worked = false;
        Intent intent;
        while (!starts.isEmpty()) {
            intent = starts.remove(0);
            worked = true;
            // Called directly, not through the controller, which would deliver a pending bind
            // between onCreate and onStartCommand, unlike Android.
            if (!serviceCreated) {
                service.get().onCreate();
                serviceCreated = true;
                setRunning(true);
            }
            service.get().onStartCommand(intent, 0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            worked = true;
            if (serviceCreated) {
                service.destroy();
                newService();
                setRunning(false);
            }
        }
        return worked;
    }

    private void newService() {
        service = Robolectric.buildService(CBLService.class);
        serviceCreated = false;
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CBLService.class), service.get().onBind(null));
    }

    private void setRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, CBLService.class);
        info.started = true;
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(running ? Collections.singletonList(info)
                : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
