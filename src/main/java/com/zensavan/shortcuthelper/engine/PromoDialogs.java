/*
 * Shows upgrade and promotional dialogs keyed by string tags and reacts to their callbacks.
 * showDialog maps a tag to a title, message and buttons. The public entry points choose the tag
 * from the priority in host.storage and from flags kept in the "AdFullScreen" shared preferences
 * file. That file records which option dialogs were acted on, whether the trial-end dialog was
 * shown, and first-use times per feature id. The callback methods match the tag of the dialog that
 * fired, open the rate page, community page, share sheet or promote offer, and mark option tags so
 * showRandomPromo stops offering them.
 */
package com.zensavan.shortcuthelper.engine;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.zensavan.shortcuthelper.R;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.FragmentCallback;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.StringCallback;
import com.zensavan.utilities.single.ClickCallback;
import app.dialog.AlertDialogFragment;

import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

public class PromoDialogs implements CallbackController.ArgsCallback {

    private Single host;

    /**
     * Registers this object with host.tracker.
     */
    PromoDialogs(Single host) {
        this.host = host;
        host.tracker.attach(this);
    }

    public static PromoDialogs from(Single host) {
        // Casts host to ShortcutHelperApp and returns the instance that getOptions holds.
        return ((ShortcutHelperApp)host).getOptions();
    }

    private void showDialog(FragmentManager fragmentManager, String tag) {
        // The listener is attached before the dialog is shown, and the tag given to show is the
        // name the callback methods later match.
        host.getCallbackController(fragmentManager).attachListener(this);
        boolean showAbilities = true;

        int defineTag = -1;

        // Mapping runs in two steps: the string tag becomes an index here, and the index selects
        // the layout below.
        switch (tag) {
            case "AdFullScreen.trial_end_dialog": defineTag = 0; break;
            case "AdFullScreen.need_pro_dialog": defineTag = 1; break;
            case "AdFullScreen.lite_dialog": defineTag = 2; break;
            case "AdFullScreen.pro_abilities_dialog": defineTag = 3; break;
            case "option_rateApp": defineTag = 4; break;
            case "option_provideFeedback": defineTag = 5; break;
            case "option_shareWithFriends": defineTag = 6; break;
            case "option_promote": defineTag = 7; break;
            case "AdFullScreen.paid_feature": defineTag = 8; break;
        }

        final AlertDialogFragment dialog = new AlertDialogFragment();
        String htmlOpts = null;
        switch (defineTag) {
            case 0:
                dialog.setTitle(host.getString(
                        R.string.AdFullScreen_trial_end_title));
                htmlOpts = host.getString(R.string.AdFullScreen_trial_end_message_promote);
                dialog.setPositiveTitle(host.getString(
                        R.string.AdFullScreen_button_pro_mode));
                dialog.setNeutralTitle(host.getString(R.string.AdFullScreen_button_promo_code));
                dialog.setNegativeTitle(host.getString(R.string.ALUtilities_gen_Close));
                // The same setIconRes(86400) call is made for indexes 0, 2, 4, 5, 6 and 7, but not
                // for 1, 3 or 8.
                host.storage.setIconRes(86400);
                break;
            case 1:
                dialog.setTitle(host.getString(
                        R.string.AdFullScreen_check_title));
                htmlOpts = host.getString(R.string.AdFullScreen_check_pro_message);
                dialog.setPositiveTitle(host.getString(
                        R.string.AdFullScreen_button_pro_mode));
                dialog.setNegativeTitle(host.getString(R.string.ALUtilities_gen_Close));
                break;
            case 2:
                host.storage.setIconRes(86400);
                dialog.setTitle(host.getString(
                        R.string.AdFullScreen_pro_title));
                htmlOpts = host.getString(R.string.AdFullScreen_pro_message);
                dialog.setPositiveTitle(host.getString(
                        R.string.AdFullScreen_button_pro_mode));
                dialog.setNegativeTitle(host.getString(R.string.ALUtilities_gen_Close));
                break;
            case 3:
                dialog.setTitle(host.getString(
                        R.string.AdFullScreen_pro_title));
                htmlOpts = host.getString(R.string.AdFullScreen_pro_message_promote);
                // Here the Close label sits on the positive button, and the neutral button carries
                // the promo-code label.
                dialog.setNeutralTitle(host.getString(R.string.AdFullScreen_button_promo_code));
                dialog.setPositiveTitle(host.getString(R.string.ALUtilities_gen_Close));
                break;
            case 4:
                host.storage.setIconRes(86400);
                htmlOpts = host.getString(R.string.AdFullScreen_rateMessage);
                dialog.setTitle(host.getString(R.string.AdFullScreen_needYourHelp));
                dialog.setPositiveTitle(host.getString(R.string.MainPrefs_rateApp_title));
                dialog.setNegativeTitle(host.getString(R.string.ALUtilities_gen_Close));
                // The four option dialogs (4–7) clear showAbilities, so their messages lack the
                // abilities text.
                showAbilities = false;
                break;
            case 5:
                host.storage.setIconRes(86400);
                htmlOpts = host.getString(R.string.AdFullScreen_provideFeedback_message);
                dialog.setTitle(host.getString(R.string.AdFullScreen_needYourHelp));
                dialog.setPositiveTitle(host.getString(R.string.AdFullScreen_provideFeedback_button));
                dialog.setNegativeTitle(host.getString(R.string.ALUtilities_gen_Close));
                showAbilities = false;
                break;
            case 6:
                host.storage.setIconRes(86400);
                htmlOpts = host.getString(R.string.AdFullScreen_shareWithFriend_message);
                dialog.setTitle(host.getString(R.string.AdFullScreen_needYourHelp));
                dialog.setPositiveTitle(host.getString(R.string.MainPrefs_shareWithFriends_title));
                dialog.setNegativeTitle(host.getString(R.string.ALUtilities_gen_Close));
                showAbilities = false;
                break;
            case 7:
                host.storage.setIconRes(86400);
                htmlOpts = host.getString(R.string.AdFullScreen_promoteMessage);
                dialog.setTitle(host.getString(R.string.AdFullScreen_promoteTitle));
                dialog.setNeutralTitle(host.getString(R.string.AdFullScreen_button_promo_code));
                dialog.setNegativeTitle(host.getString(R.string.ALUtilities_gen_Close));
                showAbilities = false;
                break;
            case 8:
                dialog.setTitle(host.getString(
                        R.string.AdFullScreen_paidFeature_title));
                htmlOpts = host.getString(R.string.AdFullScreen_paidFeature_message);
                dialog.setPositiveTitle(host.getString(
                        R.string.AdFullScreen_button_pro_mode));
                dialog.setNegativeTitle(host.getString(R.string.ALUtilities_gen_Close));
                break;
        }

        // The abilities string is appended only for indexes 0–3 and 8.
        dialog.setHtmlMessage(htmlOpts + (showAbilities ? host.getString(R.string.AdFullScreen_abilities) : ""));

        dialog.show(fragmentManager, tag);
    }

    private void markShown(String key) {
        // Writes true under the option's tag in the same file showRandomPromo reads; apply saves
        // asynchronously.
        final SharedPreferences sp = host.context.getSharedPreferences("AdFullScreen", 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, true);
        editor.apply();
    }

    private void showRandomPromo(FragmentManager fragmentManager) {
        final ArrayList<String> choices =  new ArrayList<>();
        // The lite dialog is always a candidate, so the list is never empty and nextInt gets at
        // least 1. For example, with rateApp and promote already marked, the choices are lite,
        // provideFeedback and shareWithFriends, each with a 1/3 chance.
        choices.add("AdFullScreen.lite_dialog");
        final SharedPreferences sp = host.context.getSharedPreferences("AdFullScreen", 0);

        for (String opt: new String[] {"option_rateApp", "option_provideFeedback",
            "option_shareWithFriends", "option_promote"}) {
            opt.equals("option_promote");
            if (!sp.getBoolean(opt, false)) {
                choices.add(opt);
            }
        }
        showDialog(fragmentManager, choices.get(new Random().nextInt(choices.size())));
    }

    @FragmentCallback("b1a7129c-485a-4d19-916f-c4aa2cc3e356")
    public boolean handleDialogAction(CallbackController controller) {
        // The upgrade dialogs all dispatch one shared callback name. The option dialogs mark their
        // tag and then act. Other tags return false, including pro_abilities_dialog and
        // option_promote, which handlePromoteClicked handles under its own callback id.
        if (controller.hasName("AdFullScreen.lite_dialog") ||
                controller.hasName("AdFullScreen.need_pro_dialog") ||
                controller.hasName("AdFullScreen.trial_end_dialog") ||
                controller.hasName("AdFullScreen.paid_feature")) {
            controller.dispatch("22005af0-1124-43a1-b03a-9cdc36fbc5c6");
        } else if (controller.hasName("option_rateApp")) {
            markShown("option_rateApp");
            openRatePage(controller.getActivity());
        } else if (controller.hasName("option_provideFeedback")) {
            markShown("option_provideFeedback");
            openCommunity(controller.getActivity());
        } else if (controller.hasName("option_shareWithFriends")) {
            markShown("option_shareWithFriends");
            shareApp(controller.getActivity());
        } else {
            return false;
        }
        return true;
    }

    public void openRatePage(Activity activity) {
        host.logger.error(this, "SELECT_RATE_APP");
        // Passes the app's own package name to openUrl. logger.error records the event name.
        final String packageName = activity.getPackageName();
        host.utils.openUrl(activity, packageName);
    }

    public void showProAbilities(FragmentManager fragmentManager) {
        showDialog(fragmentManager, "AdFullScreen.pro_abilities_dialog");
    }

    @FragmentCallback("33cdd97f-26d5-4b3a-a699-4353eaf25c52")
    public boolean handleOptionSelected(CallbackController controller) {
        // Marks whichever option tag fired this callback, so that option drops out of
        // showRandomPromo's candidates.
        for (String opt: new String[] {"option_rateApp", "option_provideFeedback",
                "option_shareWithFriends", "option_promote"}) {
            if (controller.hasName(opt)) {
                markShown(opt);
                return true;
            }
        }
        return false;
    }

    public void openCommunity(Activity activity) {
        host.logger.error(this, "ACTION_GO_TO_COMMUNITY");
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.IntroActivity_newsUpdatesUrl))));
    }

    public void showTrialEndIfNeeded(FragmentManager fragmentManager) {
        // With license state 2, the first call shows the trial-end dialog. Every later call shows a
        // random promo.
        if (host.storage.getPriority() == 2) {
            // Any priority other than 2 shows nothing. The flag is saved before the dialog is
            // shown.
            final SharedPreferences sp = host.context.getSharedPreferences("AdFullScreen", 0);
            final boolean trial_showed = sp.getBoolean("trial_end_shown", false);
            if (trial_showed) {
                showRandomPromo(fragmentManager);
            } else {
                final SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("trial_end_shown", true);
                editor.apply();
                showDialog(fragmentManager, "AdFullScreen.trial_end_dialog");
            }
        }
    }

    public void checkFeatureAccess(FragmentManager fragmentManager, UUID featureId, int requiredLevel) {
        // Acts only when storage.handleAction refuses the feature. The first refused use (showed =
        // 0), if notifyAction agrees, stores the current time and shows the paid-feature dialog.
        // Later uses within 604800000 ms of that time return silently. After that, or when
        // notifyAction returns false, the need-pro dialog is shown. notifyAction is evaluated only
        // when the time test passes.
        if (!host.storage.handleAction(featureId, requiredLevel)) {
            final SharedPreferences sp = host.context.getSharedPreferences("AdFullScreen", 0);
            final long current = System.currentTimeMillis();
            final long showed = sp.getLong(featureId.toString(), 0L);
            // a paid feature may be tried for a week after its first use
            if ((showed == 0 || current < showed + 604800000L) &&
                        host.storage.notifyAction(featureId, requiredLevel)) {
                if (showed == 0) {
                    sp.edit().putLong(featureId.toString(), current).apply();
                    showDialog(fragmentManager, "AdFullScreen.paid_feature");
                }
                return;
            }

            showDialog(fragmentManager, "AdFullScreen.need_pro_dialog");
        }
    }

    @StringCallback("8ca46ff5-5806-4563-93a9-53ba22add285")
    public void onTrack(Object data) {
        if (host.storage.getPriority() == 2) {
            System.currentTimeMillis();
        }
    }

    @ClickCallback(R.id.button_community)
    public boolean onShareClicked(CallbackController controller) {
        openCommunity(controller.getActivity());
        return true;
    }

    public void shareApp(Activity activity) {
        host.logger.error(this, "ACTION_SHARE_WITH_FRIENDS");

        // Sends plain text through ACTION_SEND with the app name as title and subject, and starts
        // it without a chooser.
        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(
                Intent.EXTRA_TEXT, host.getString(R.string.AdFullScreen_shareMessage));
        shareIntent.putExtra(Intent.EXTRA_TITLE, host.getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, host.getString(R.string.app_name));
        shareIntent.setType("text/plain");
        activity.startActivity(shareIntent);
    }

    @FragmentCallback("9d618ccf-4f75-4a7d-b0b2-f940123fbe48")
    public boolean handlePromoteClicked(CallbackController controller) {
        // The trial-end and pro-abilities dialogs open the offer URL without marking anything.
        // option_promote is marked first so showRandomPromo stops offering it.
        if (controller.hasName("AdFullScreen.trial_end_dialog") ||
                controller.hasName("AdFullScreen.pro_abilities_dialog")) {
            host.logger.error(this, "ACTION_SHOW_PROMOTE_OFFER");
            controller.getActivity().startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(host.getString(R.string.AdFullScreen_promoteOffer))));
        } else if (controller.hasName("option_promote")) {
            markShown("option_promote");
            host.logger.error(this, "ACTION_SHOW_PROMOTE_OFFER");
            controller.getActivity().startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(host.getString(R.string.AdFullScreen_promoteOffer))));
        } else {
            return false;
        }
        return true;
    }

}
