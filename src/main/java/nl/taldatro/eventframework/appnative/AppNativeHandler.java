package nl.taldatro.eventframework.appnative;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Class to handle AppNative actions of the form "appnative:ACTION"
 */
public class AppNativeHandler {
    public static final String NATIVE_SCHEME  = "appnative:";

    private Context context;

    public AppNativeHandler(Context context) {
        this.context = context;
    }

    /**
     * Returns false for null, empty or non-"appnative:" urls, and for a browser action that no
     * installed app can open; the other action handlers here return true.
     */
    public boolean handleAppNativeAction(String url) {
        if (url == null || url.isEmpty()) return false;

        if (!url.startsWith(NATIVE_SCHEME)) return false;

        // The action is what follows "appnative:" up to "?", so "appnative:toast?message=Hi"
        // matches the toast case.
        String action = url.substring(NATIVE_SCHEME.length()).split("\\?", 2)[0];

        // The full url is passed; AppNativeAction reads the parameters from what follows "?".
        AppNativeAction appNativeAction = new AppNativeAction(action, url);
        switch(action) {
            case "ready":
                return ready(appNativeAction);
            case "toast":
                return toast(appNativeAction);
            case "browser":
                return openUrlInBrowser(appNativeAction);
            case "push":
                return push(appNativeAction);
            case "finish":
                return finish(appNativeAction);
            default:
                // Any action name not listed above goes here.
                return nativeActionCalled(appNativeAction);
        }
    }

    /**
     * Called for other actions
     * @param action
     * @return boolean true if action was handled, false when not able to handle
     *
     */

    boolean nativeActionCalled(AppNativeAction action) {
        return true;
    }

    /**
     * Handles the ready action
     * @param  action
     * @return boolean false if we cannot handle
     *
     */

    boolean ready(AppNativeAction action) {
        return true;
    }


    /**
     * Shows a toast unless there is no message set
     * @param action
     * @return boolean true if action was handled, false when not able to handle
     *
     */
    boolean toast(AppNativeAction action) {
        // A missing message still counts as handled; nothing is shown.
        if (action != null && action.hasParameters("message")) {
            String message = action.getParameter("message");

            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }

        return true;
    }


    /**
     * Open url in browser
     * @param action
     * @return boolean true if action was handled, false when not able to handle
     *
     */

    boolean openUrlInBrowser(AppNativeAction action) {
        // Without a "url" parameter no browser is opened, but the action still counts as handled.
        if (!action.hasParameters("url")) return  true;
        String url = action.getParameter("url");
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        // Android throws ActivityNotFoundException when no installed app can view the uri; the
        // action is then not handled.
        try {
            context.startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            return false;
        }

        return true;
    }


    /**
     * Handles the push action
     * @param action
     * @return boolean true if action was handled, false when not able to handle
     *
     */

    boolean push(AppNativeAction action) {
        return true;
    }

    /**
     * Handles the finish action
     * @param action
     * @return boolean true if action was handled, false when not able to handle
     *
     */

    boolean finish(AppNativeAction action) {
        return true;
    }

}
