package jp.co.renriza.start;

// The phone and its user, for the start command (StartApp) and the tests. Robolectric is the host:
// it creates MyApplication from the manifest; this class launches the manifest's launcher activity,
// runs the main looper and the app's background work, follows the activities the app starts and
// finishes, and prints each screen. It knows no app class: everything is found through the manifest.

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;
import host.keystore.AndroidKeyStoreProvider;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import stubs.ras.RasServer;

public class Phone {

    /** One activity on the back stack, with the request code it was started for (-1: none). */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        boolean resumed = true;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> stack = new ArrayList<>();
    /** intents for other apps' screens, in the order the app sent them */
    public final List<Intent> outside = new ArrayList<>();
    private Activity lastSeen;
    private final PrintStream out;

    public Phone(PrintStream out) {
        this.out = out;
        // what the phone's OS gives the app
        AndroidKeyStoreProvider.install();
        // the device's own id (Robolectric's device has none)
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1c0de0f00dcafe");
        }
        // Firebase's own start-up provider (from its library manifest, which is not merged here)
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                    .setApplicationId("1:1:android:0").setProjectId("local").setApiKey("local").build());
        }
    }

    /** Taps the launcher icon: the manifest's MAIN/LAUNCHER activity. */
    public String start() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(intent);
    }

    /** Opens an intent as the system would (a link, a notification), on top of what runs. */
    public String launch(Intent intent) {
        open(intent, -1);
        settle();
        return show("start");
    }

    /**
     * The app's process ends (the phone kills it): each activity is destroyed, top first, so that
     * nothing of this run (a receiver a fragment registered) answers in the next.
     */
    public void exit() {
        while (!stack.isEmpty()) close(stack.get(stack.size() - 1), false);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    /** Steps one after another; the last one's screen. */
    public String steps(String... lines) {
        String screen = null;
        for (String line : lines) {
            screen = step(line);
        }
        return screen;
    }

    /** A first start that agrees to the privacy policy, then the first token added (InitActivity) and named. */
    public String addFirstToken(String serviceId, String userId, String password, String name) {
        return steps("grant", "tap agreeButton", "type S24_et_service_id " + serviceId, "type S24_et_user_id " + userId,
                "type S24_et_use_password " + password, "tap S24_checkbox", "tap S24_btn_send", "tap SMS_btn_main",
                "type S28_after_edit " + name, "tap S28_btn_regist");
    }

    /**
     * One user step, then the screen. Steps:
     * tap ID | type ID TEXT | item ID POSITION | back | button positive|negative|neutral|TEXT |
     * menu ID | grant | deny | link URI | icon | push MESSAGE [INFO] | notification | wait MINUTES |
     * finger enrol|ok|no
     */
    public String step(String line) {
        String[] w = line.trim().split("\\s+", 3);
        String rest = line.trim().length() > w[0].length() ? line.trim().substring(w[0].length()).trim() : "";
        switch (w[0]) {
            case "tap": {
                View v = find(w[1]);
                if (v instanceof CompoundButton) ((CompoundButton) v).toggle(); else v.performClick();
                break;
            }
            case "type":
                ((TextView) find(w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "item": {
                int position = Integer.parseInt(w[2]);
                if (!(find(w[1]) instanceof AdapterView)) {
                    // a row of views that is no list (the tabs of a TabWidget): its child N
                    ((ViewGroup) find(w[1])).getChildAt(position).performClick();
                    break;
                }
                AdapterView<?> list = (AdapterView<?>) find(w[1]);
                list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()),
                        position, list.getItemIdAtPosition(position));
                break;
            }
            case "back": {
                Dialog dialog = dialog();
                // the BACK key, down and up, as the phone's key delivers it
                KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
                if (dialog != null) {
                    dialog.dispatchKeyEvent(down);
                    dialog.dispatchKeyEvent(up);
                } else {
                    top().dispatchKeyEvent(down);
                    top().dispatchKeyEvent(up);
                }
                break;
            }
            case "button":
                pressDialogButton(rest);
                break;
            case "menu":
                shadowOf(top()).clickMenuItem(id(w[1]));
                break;
            case "grant":
            case "deny": {
                ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
                int[] results = new int[request.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    results[i] = w[0].equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                }
                if (w[0].equals("grant")) shadowOf(app).grantPermissions(request.requestedPermissions);
                top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            }
            case "link":
                open(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)), -1);
                break;
            case "icon":
                // the launcher icon tapped again (start)
                open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
                break;
            case "push": {
                // without INFO: what the RAS server stand-in pushes for the transaction that waits
                String[] mi = rest.split("\\s+", 2);
                push(mi[0], mi.length > 1 ? mi[1] : RasServer.pushInfo());
                break;
            }
            case "notification": {
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                List<Notification> all = shadowOf(nm).getAllNotifications();
                Notification n = all.get(all.size() - 1);
                open(shadowOf(n.contentIntent).getSavedIntent(), -1);
                break;
            }
            case "finger": {
                // the phone's biometrics: enrol a finger, or lay the enrolled (ok) or another (no) one
                // on the sensor while the app's biometric prompt shows
                // (below Android 9 the app reads the fingerprint manager itself: the finger goes to it
                // when no biometric prompt shows)
                ShadowFingerprintManager fm = Shadow.extract(app.getSystemService(FingerprintManager.class));
                if (w[1].equals("enrol")) {
                    ShadowBiometricManager bm = Shadow.extract(app.getSystemService(BiometricManager.class));
                    bm.setCanAuthenticate(true);
                    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
                    fm.setIsHardwareDetected(true);
                    fm.setHasEnrolledFingerprints(true);
                } else if (ShadowBiometricPrompt.getCurrentPrompt() == null) {
                    if (w[1].equals("ok")) fm.authenticationSucceeds(); else fm.authenticationFails();
                } else if (w[1].equals("ok")) {
                    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                } else {
                    ShadowBiometricPrompt.failCurrentSessionOnce();
                }
                break;
            }
            case "wait": {
                // the time really passes: the wall clock (the app's, the library's and the server's),
                // the app's timer threads and the main looper's clock (SystemClock) move on together
                long last = System.currentTimeMillis();
                long end = last + Math.round(Double.parseDouble(w[1]) * 60_000);
                while (last < end) {
                    try {
                        Thread.sleep(Math.min(100, end - last));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    long now = System.currentTimeMillis();
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
                    last = now;
                }
                break;
            }
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
        settle();
        return show(line.trim());
    }

    /** Delivers a push message as Firebase does: to the service that takes MESSAGING_EVENT. */
    public void push(String message, String info) {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(event, 0);
        try {
            Class<? extends Service> cls = Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class);
            Service service = Robolectric.buildService(cls).create().get();
            RemoteMessage remote = new RemoteMessage.Builder(app.getPackageName() + "@fcm.googleapis.com")
                    .addData("message", message).addData("info", info).build();
            cls.getMethod("onMessageReceived", RemoteMessage.class).invoke(service, remote);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- activities ----

    private void open(Intent intent, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = intent.resolveActivity(app.getPackageManager());
            if (component == null) {
                // another app's screen (a browser, the mailer, the settings): the phone only notes it
                outside.add(intent);
                if (out != null) out.println("(opens outside the app: " + intent + ")");
                return;
            }
            intent.setComponent(component);
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) close(stack.get(stack.size() - 1), false);
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).activity().getClass().getName().equals(component.getClassName())) {
                    while (stack.size() > i) close(stack.get(stack.size() - 1), false);
                    break;
                }
            }
        }
        Entry existing = reusable(component);
        if (existing != null) {
            while (stack.get(stack.size() - 1) != existing) close(stack.get(stack.size() - 1), false);
            if (existing.resumed) existing.controller.pause();
            existing.controller.newIntent(intent).resume();
            existing.resumed = true;
            return;
        }
        if (!stack.isEmpty()) {
            Entry below = stack.get(stack.size() - 1);
            if (below.resumed) {
                below.controller.pause().stop();
                below.resumed = false;
            }
        }
        try {
            Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
            if (out != null) out.println("(starts " + cls.getSimpleName() + ")");
            stack.add(new Entry(Robolectric.buildActivity(cls, intent).setup(), requestCode));
            lastSeen = top();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance that a singleTask (anywhere) or singleTop (on top) activity reuses. */
    private Entry reusable(ComponentName component) {
        int mode;
        try {
            mode = app.getPackageManager().getActivityInfo(component, 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (e.activity().getClass().getName().equals(component.getClassName())) {
                boolean onTop = i == stack.size() - 1;
                return mode == ActivityInfo.LAUNCH_SINGLE_TASK || (mode == ActivityInfo.LAUNCH_SINGLE_TOP && onTop) ? e : null;
            }
        }
        return null;
    }

    private void close(Entry e, boolean deliverResult) {
        stack.remove(e);
        if (out != null) out.println("(closes " + e.activity().getClass().getSimpleName() + ")");
        Activity child = e.activity();
        if (e.resumed) e.controller.pause().stop();
        e.controller.destroy();
        if (deliverResult && e.requestCode >= 0 && !stack.isEmpty()) {
            ShadowActivity sc = shadowOf(child);
            shadowOf(top()).receiveResult(child.getIntent(), sc.getResultCode(), sc.getResultIntent());
        }
    }

    /** Runs the main looper and waits for background work until nothing changes for a while. */
    private void settle() {
        long deadline = System.currentTimeMillis() + 60_000;
        int quiet = 0;
        while (quiet < 15 && System.currentTimeMillis() < deadline) {
            boolean changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            // the started-activity record is the phone's: any activity's shadow reads it, also the
            // last one's when it finished after starting the next one
            ShadowActivity.IntentForResult started = lastSeen == null ? null
                    : shadowOf(lastSeen).getNextStartedActivityForResult();
            if (lastSeen != null) shadowOf(app).getNextStartedActivity();
            if (started != null) {
                open(started.intent, started.requestCode);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry e = stack.get(i);
                if (e.activity().isFinishing()) {
                    close(e, true);
                    changed = true;
                }
            }
            if (!stack.isEmpty()) {
                Entry t = stack.get(stack.size() - 1);
                if (!t.resumed) {
                    t.controller.restart().resume();
                    t.resumed = true;
                    changed = true;
                }
            }
            // a progress dialog shows while the app's background work runs
            if (changed || dialog() instanceof android.app.ProgressDialog) {
                quiet = 0;
            } else {
                quiet++;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    // ---- views ----

    private int id(String name) {
        if (name.matches("\\d+")) return Integer.parseInt(name);
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }

    private View find(String name) {
        int id = id(name);
        Dialog dialog = dialog();
        View v = dialog != null ? dialog.findViewById(id) : null;
        if (v == null && top() != null) v = top().findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + name + " on this screen");
        return v;
    }

    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    private void pressDialogButton(String which) {
        Dialog dialog = dialog();
        if (dialog instanceof android.app.AlertDialog) {
            int b = which.equals("positive") ? Dialog.BUTTON_POSITIVE
                    : which.equals("negative") ? Dialog.BUTTON_NEGATIVE
                    : which.equals("neutral") ? Dialog.BUTTON_NEUTRAL : 0;
            if (b != 0) {
                ((android.app.AlertDialog) dialog).getButton(b).performClick();
                return;
            }
        }
        List<View> buttons = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), buttons);
        for (View v : buttons) {
            if (v instanceof Button && ((Button) v).getText().toString().equals(which)) {
                v.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no dialog button " + which);
    }

    private static void collect(View v, List<View> into) {
        if (v.getVisibility() != View.VISIBLE) return;
        into.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), into);
        }
    }

    /** The screen as text: activity, fragments, visible texts and buttons, and a dialog. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity a = top();
        if (a == null) {
            return "(no activity: the app has closed)\n";
        }
        sb.append("screen: ").append(a.getClass().getName());
        if (a instanceof FragmentActivity) {
            List<String> names = new ArrayList<>();
            fragments(((FragmentActivity) a).getSupportFragmentManager().getFragments(), names);
            if (!names.isEmpty()) sb.append("  fragments: ").append(String.join(", ", names));
        }
        sb.append('\n');
        views(a.getWindow().getDecorView(), sb);
        Dialog d = dialog();
        if (d != null) {
            sb.append("dialog:\n");
            views(d.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void fragments(List<Fragment> list, List<String> names) {
        for (Fragment f : list) {
            if (!f.isAdded()) continue;
            names.add(f.getClass().getSimpleName());
            fragments(f.getChildFragmentManager().getFragments(), names);
        }
    }

    private void views(View root, StringBuilder sb) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        for (View v : all) {
            String name = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? app.getResources().getResourceEntryName(v.getId()) : "";
            if (v instanceof EditText) {
                sb.append("  {").append(name).append("} \"").append(((EditText) v).getText()).append("\"\n");
            } else if (v instanceof Button || (v.isClickable() && !name.isEmpty() && !(v instanceof ViewGroup))) {
                CharSequence t = v instanceof TextView ? ((TextView) v).getText() : "";
                sb.append("  [").append(name).append("] ").append(t).append(v.isEnabled() ? "" : " (disabled)").append('\n');
            } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                sb.append("  ").append(((TextView) v).getText()).append('\n');
            }
        }
    }

    private String show(String what) {
        String s = screen();
        if (out != null) {
            out.println("> " + what);
            out.print(s);
        }
        return s;
    }
}
