/*
 * Tracks a separate executor package: whether it is installed, its version name, whether its
 * signing certificate matches this app's, which permission flags it holds and which method ids it
 * supports. The host's resume and pause callbacks drive the binding. onResumed checks the package
 * and binds to its service, and onServiceConnected sends request 1 (permissions) and, after a
 * version change, request 2 (methods) through a Messenger. Replies arrive in handleMessage on this
 * Handler. onPaused unbinds after a one-second delay unless a resume comes first. The remaining
 * methods build intents addressed to the executor package, or show dialogs whose callbacks come
 * back through handleAction.
 */
package com.zensavan.shortcuthelper.engine;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.zensavan.shortcuthelper.R;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.FragmentCallback;
import com.zensavan.utilities.single.Single;
import app.dialog.AlertDialogFragment;
import app.dialog.ResumeChecker;

import java.util.HashSet;
import java.util.UUID;

public class ExecutorConnection extends Handler implements ServiceConnection, ResumeChecker.IntervalListener,
        CallbackController.ArgsListener {

    /**
     * Written only by checkExecutorInstalled and stays false until the first check. It gates
     * checkPermission and the choice of path in openExecutorApp.
     */
    private boolean installed;
    private final Single host;
    /**
     * Starts null, so the first successful check always differs from it and sets versionChanged.
     */
    private String executorVersion;
    private boolean signatureValid;
    /**
     * When set, onServiceConnected also asks the service for its supported methods.
     */
    private boolean versionChanged;
    /**
     * Bit set reported by the service in message 1: 1 is call, 2 is change volume, 4 is write
     * settings, matching the labels built in handleMessage.
     */
    private int grantedPermissions;
    /**
     * Comma-separated labels for grantedPermissions, rebuilt only when the flags change.
     */
    private String permissionText;
    private Messenger serviceMessenger;
    private HashSet<Integer> supportedMethods;
    /**
     * Set true by the constructor and onPaused, and false by onResumed. The delayed unbind posted
     * in onPaused runs only while it is still true, so a resume within the delay keeps the
     * binding.
     */
    private boolean connectRequested;
    /**
     * True from a bindService call that did not throw until an unbind or disconnect. It stops
     * onResumed from binding twice.
     */
    private boolean bound;
    /**
     * Wraps this Handler and is sent as replyTo, so the service's answers are delivered to
     * handleMessage.
     */
    private final Messenger replyMessenger = new Messenger(this);

    ExecutorConnection(Single host) {
        this.host = host;
        connectRequested = true;
    }

    /**
     * Returns true only when the package exists and its signatures match this app's. For example,
     * if the package is installed but signed with a different key, installed becomes true,
     * signatureValid false, and the method returns false, so onResumed does not bind.
     */
    private boolean checkExecutorInstalled() {
        final PackageManager pm = host.context.getPackageManager();
        try {
            final PackageInfo pi = pm.getPackageInfo("com.zensavan.shortcutexecutors", 0);
            installed = true;
            if (!pi.versionName.equals(executorVersion)) {
                executorVersion = pi.versionName;
                versionChanged = true;
            }
            // checkSignatures compares the signing certificates of the two packages, and only
            // SIGNATURE_MATCH counts as valid.
            int certificateCheck =
                    pm.checkSignatures(host.context.getPackageName(), "com.zensavan.shortcutexecutors");
            //noinspection RedundantIfStatement
            if (certificateCheck == PackageManager.SIGNATURE_MATCH) {
                signatureValid = true;
            } else {
                signatureValid = false;
            }
            return signatureValid;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
            host.tracker.increment(UUID.fromString("5d78eec6-6def-453d-984d-288b302851d8"), null,
                    1000);
            return false;
        }
    }

    // Maps a method id range to the permission flag it needs
    private int permissionFor(int method) {
        // For example, method 15 maps to flag 2. Method 42 maps to 0, so checkPermission's mask
        // test (granted & 0) == 0 always passes for it.
        if (method < 10) {
            return 1;
        } else if (method < 20) {
            return 2;
        } else if (method < 30) {
            return 4;
        } else {
            return 0;
        }
    }

    private void showInvalidSignatureDialog(Activity activity) {
        final AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(host.getString(R.string.ALUtilities_gen_Warning));
        // The tag passed to show is the name handleAction matches. Attaching this object to the
        // same fragment manager's controller routes the dialog's callback back here.
        dialog.setHtmlMessage("<font color=\"red\">" + host.getString(R.string.ExecShortcut_invalidSignature_message) + "</font>");
        dialog.setPositiveTitle(host.getString(R.string.ExecShortcut_invalidSignature_button));
        dialog.setNegativeTitle(host.getString(R.string.ALUtilities_gen_Cancel));
        dialog.show(activity.getFragmentManager(), "07ab2bba-0dc7-4e87-9c98-1919e76f5b08");
        host.getCallbackController(activity.getFragmentManager()).attachListener(this);
    }

    public static ExecutorConnection from(Single host) {
        // Requires host to be the ShortcutHelperApp application object; any other Single causes a
        // ClassCastException.
        return ((ShortcutHelperApp)host).executorConnection;
    }

    private void showMissingComponentDialog(Activity activity) {
        final AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(host.getString(R.string.ExecShortcut_needComponent_title));
        dialog.setMessage(host.getString(R.string.ExecShortcut_needComponent_message));
        dialog.setPositiveTitle(host.getString(R.string.ALUtilities_gen_Install));
        dialog.setNegativeTitle(host.getString(R.string.ALUtilities_gen_Cancel));
        dialog.show(activity.getFragmentManager(), "da3547a0-ea8f-4ff1-b1d1-e0a3fc8cce8b");
        host.getCallbackController(activity.getFragmentManager()).attachListener(this);
    }

    public boolean isInstalled() {
        return installed;
    }

    public String getExecutorVersion() {
        return executorVersion;
    }

    @Override
    public void handleMessage(Message msg) {
        // Code 1 carries the granted flags in arg1, and code 2 carries the supported method ids in
        // the data bundle under "methods".
        switch (msg.what) {
            case 1:
                // granted permission flags
                final int permissions = msg.arg1;
                // For example, arg1 = 5 yields the call and write-settings labels joined as "call,
                // write" after trimming. An arg1 of 0 yields an empty string.
                if (grantedPermissions != permissions) {
                    grantedPermissions = permissions;
                    StringBuilder sb = new StringBuilder();
                    if ((grantedPermissions & 1) == 1) {
                        sb.append(host.getString(R.string.ExecShortcut_permission_call));
                        sb.append(", ");
                    }
                    if ((grantedPermissions & 2) == 2) {
                        sb.append(host.getString(R.string.ExecShortcut_permission_changeVolume));
                        sb.append(", ");
                    }
                    if ((grantedPermissions & 4) == 4) {
                        sb.append(host.getString(R.string.ExecShortcut_permission_writeSettings));
                        sb.append(", ");
                    }
                    // Drops the trailing ", ". The guard keeps an empty builder from being
                    // shortened to a negative length.
                    if (sb.length() != 0) {
                        sb.setLength(sb.length() - 2);
                    }
                    permissionText = sb.toString();
                    host.tracker.increment(UUID.fromString("5d78eec6-6def-453d-984d-288b302851d8"), null,
                            1000);
                }
                break;
            case 2:
                // methods supported by the executor
                final Bundle bundle = msg.getData();
                //noinspection unchecked
                supportedMethods = (HashSet<Integer>) bundle.getSerializable("methods");
                host.tracker.increment(UUID.fromString("5d78eec6-6def-453d-984d-288b302851d8"), null,
                        1000);
                break;
            default:
                super.handleMessage(msg);
        }
    }

    @Override
    public void onResumed() {
        // Clearing this first makes any pending delayed unbind from onPaused skip its work.
        connectRequested = false;
        if (!bound) {
            // Binding is attempted only when the package is present and its signature matches.
            bound = checkExecutorInstalled();
            if (bound) {
                final Intent intent = new Intent("192f2516-84ae-4928-950a-4b0b5a5e7439");
                // Setting the package makes the action-based intent explicit, so only the
                // executor's service can receive it.
                intent.setPackage("com.zensavan.shortcutexecutors");
                try {
                    host.context.bindService(intent, this, Context.BIND_AUTO_CREATE);
                } catch (Exception e) {
                    host.logger.logException("Fail to bind", e);
                    // Clearing bound after a thrown bind lets the next resume try again.
                    bound = false;
                }
            }
        }
    }

    public boolean hasAllPermissions() {
        // all is 7, so this is true only when each of the three flags is granted and no other bit
        // is set.
        final int all = 1 | 2 | 4;
        return grantedPermissions == all;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        serviceMessenger = new Messenger(service);
        Message msg = Message.obtain();
        // Request 1 asks for the permission flags. The replyTo field tells the service where to
        // answer.
        msg.what = 1;
        msg.replyTo = replyMessenger;
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            host.logger.logException("", e);
        }
        // Request 2 is sent only when checkExecutorInstalled saw a new version name, which
        // includes the first successful check.
        if (versionChanged) {
            msg = Message.obtain();
            msg.what = 2;
            msg.replyTo = replyMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                host.logger.logException("", e);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        serviceMessenger = null;
        // Clearing bound lets the next onResumed bind again.
        bound = false;
    }

    public Intent createExecuteIntent(Intent forwardIntent) {
        final Intent intent  = new Intent("shortcuthelper.intent.action.EXECUTE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uri.fromParts builds "shortcut:execute#<random uuid>". The unique fragment makes each
        // intent differ under Intent.filterEquals.
        intent.setData(Uri.fromParts("shortcut", "execute", UUID.randomUUID().toString()));

        final Intent execute = new Intent();
        // The forward intent is nested twice. It is serialized with toUri(0) into extra "fwi" of
        // an inner intent that also carries "c" = 1, and that inner intent is serialized into
        // "ex_act".
        execute.putExtra("c", 1);
        execute.putExtra("fwi", forwardIntent.toUri(0));
        intent.putExtra("ex_act", execute.toUri(0));

        intent.setPackage("com.zensavan.shortcutexecutors");
        return intent;
    }

    /**
     * actionIntent must not be null. The confirmation and notification intents are added only
     * when present.
     */
    public Intent createExecuteIntentWithExtras(Intent confirmationIntent,
                                                Intent actionIntent, Intent notificationIntent) {
        final Intent result  = new Intent("shortcuthelper.intent.action.EXECUTE");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the same data layout as createExecuteIntent. Each optional intent travels as a
        // toUri(0) string extra.
        setExecuteData(result, UUID.randomUUID().toString());

        if (confirmationIntent != null) {
            result.putExtra("ex_con", confirmationIntent.toUri(0));
        }

        result.putExtra("ex_act", actionIntent.toUri(0));
        if (notificationIntent != null) {
            result.putExtra("ex_not", notificationIntent.toUri(0));
        }
        result.setPackage("com.zensavan.shortcutexecutors");
        return result;
    }

    @Override
    public void onPaused() {
        connectRequested = true;
        if (bound) {
            // The unbind is deferred 1000 ms on this Handler. The runnable rechecks
            // connectRequested and bound, so a resume or a disconnect in between cancels it.
            ExecutorConnection.this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (connectRequested && bound) {
                        bound = false;
                        ExecutorConnection.this.host.context.unbindService(
                                ExecutorConnection.this);
                        serviceMessenger = null;
                    }
                }
            }, 1000L);
        }
    }

    public void requestPermissions(Activity activity) {
        final int all = 1 | 2 | 4;
        // XOR with 7 gives the flags still missing. For example, granted 5 gives 7 ^ 5 = 2, so
        // only change volume is requested. When all three are granted, nothing is started.
        final int permissions = all ^ grantedPermissions;
        if (permissions != 0) {
            final Intent request = new Intent("shortcuthelper.intent.action.REQUEST_PERMISSIONS");
            final Intent ex_perm = new Intent();
            ex_perm.putExtra("f", permissions);
            request.putExtra("ex_perm", ex_perm.toUri(0));
            request.setPackage("com.zensavan.shortcutexecutors");
            activity.startActivity(request);
        }
    }

    public void openExecutorApp(Activity activity, boolean direct) {
        // When installed and direct is false, launches the executor's launcher intent. Otherwise
        // it passes the package name to host.utils.openUrl.
        if (installed && !direct) {
            activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage("com.zensavan.shortcutexecutors"));
        } else {
            host.utils.openUrl(activity, "com.zensavan.shortcutexecutors");
        }
    }

    public void setExecuteData(Intent result, String uid) {
        result.setData(Uri.fromParts("shortcut", "execute", uid));
    }

    public boolean hasMethod(int method) {
        return supportedMethods.contains(method);
    }

    /**
     * Checks run in order: missing-component dialog, then signature dialog, then the permission
     * request. For example, method 25 with granted 3 needs flag 4; 3 & 4 is 0, so a request with f
     * = 4 and d = true is started and the method returns false.
     */
    public boolean checkPermission(int method, Activity activity) {
        if (!installed) {
            showMissingComponentDialog(activity);
            return false;
        } else if (!signatureValid) {
            showInvalidSignatureDialog(activity);
            return false;
        }
        final int permission = permissionFor(method);
        if ((grantedPermissions & permission) != permission) {
            final Intent request = new Intent("shortcuthelper.intent.action.REQUEST_PERMISSIONS");
            final Intent ex_perm = new Intent();
            ex_perm.putExtra("f", permission);
            ex_perm.putExtra("d", true);
            request.putExtra("ex_perm", ex_perm.toUri(0));
            request.setPackage("com.zensavan.shortcutexecutors");
            activity.startActivity(request);
            return false;
        }
        return true;
    }

    @FragmentCallback("b1a7129c-485a-4d19-916f-c4aa2cc3e356")
    public boolean handleAction(CallbackController controller) {
        // Both dialogs from this class share one response, openExecutorApp with direct false. For
        // the missing-component dialog installed is false, so that call takes the openUrl path.
        if (controller.hasName("da3547a0-ea8f-4ff1-b1d1-e0a3fc8cce8b") ||
                controller.hasName("07ab2bba-0dc7-4e87-9c98-1919e76f5b08")) {
            openExecutorApp(controller.getActivity(), false);
            return true;
        }
        return false;
    }

    public boolean hasMethods() {
        // False until a code 2 reply delivers a non-empty set.
        return supportedMethods != null && supportedMethods.size() > 0;
    }

    public boolean isSignatureValid() {
        return signatureValid;
    }

    public String getPermissionText() {
        // Returns an empty string before the first permission reply.
        return permissionText == null ? "" : permissionText;
    }
}
