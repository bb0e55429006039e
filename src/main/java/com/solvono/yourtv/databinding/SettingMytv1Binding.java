/*
 * Binds the views of the setting_mytv1 layout to typed final fields, so callers reach each button,
 * switch and text view without looking it up themselves. A caller either inflates the layout
 * through one of the inflate methods, which hand the new root to bind, or passes an already
 * inflated root to bind directly. bind looks up each required child by id, stops at the first one
 * that is absent and throws with its resource name, and otherwise builds a holder whose fields all
 * point into that one view tree. The root itself must be a LinearLayout and is exposed both
 * through getRoot and through the setting field.
 */
package com.solvono.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

import com.solvono.yourtv.R;

import androidx.viewbinding.ViewBindings;

/**
 * Instances come only from bind, so every public field is non-null once a binding exists.
 */
public final class SettingMytv1Binding {
    /**
     * Same object as the setting field, because bind uses the root for both.
     */
    private final LinearLayout rootView;

    public final AppCompatButton appreciate;

    public final AppCompatButton checkVersion;

    public final AppCompatButton clear;

    public final AppCompatButton confirmConfig;

    /**
     * The scrolling area of the layout; content is a separate LinearLayout looked up by its own
     * id.
     */
    public final ScrollView container;

    public final LinearLayout content;

    public final AppCompatButton exit;

    public final AppCompatTextView name;

    public final AppCompatButton remoteSettings;

    /**
     * Not found by id: it is the root view cast to LinearLayout, so it is identical to
     * getRootLayout().
     */
    public final LinearLayout setting;

    public final SwitchCompat switchBootStartup;

    public final SwitchCompat switchChannelNum;

    public final SwitchCompat switchChannelReversal;

    public final SwitchCompat switchCompactMenu;

    public final SwitchCompat switchConfigAutoLoad;

    public final SwitchCompat switchDisplaySeconds;

    public final SwitchCompat switchEnableWebviewType;

    public final SwitchCompat switchFullScreenMode;

    public final SwitchCompat switchPowerPassword;

    public final SwitchCompat switchRequireSettingPassword;

    public final SwitchCompat switchTime;

    public final SwitchCompat switchWebviewType;

    public final AppCompatTextView version;

    public final AppCompatTextView versionName;

    /**
     * Private so that the null checks in bind cannot be skipped; arguments are stored as given, in
     * the same order bind passes them.
     */
    private SettingMytv1Binding(LinearLayout rootView, AppCompatButton appreciate, AppCompatButton checkVersion, AppCompatButton clear, AppCompatButton confirmConfig, ScrollView container, LinearLayout content, AppCompatButton exit, AppCompatTextView name, AppCompatButton remoteSettings, LinearLayout setting, SwitchCompat switchBootStartup, SwitchCompat switchChannelNum, SwitchCompat switchChannelReversal, SwitchCompat switchCompactMenu, SwitchCompat switchConfigAutoLoad, SwitchCompat switchDisplaySeconds, SwitchCompat switchEnableWebviewType, SwitchCompat switchFullScreenMode, SwitchCompat switchPowerPassword, SwitchCompat switchRequireSettingPassword, SwitchCompat switchTime, SwitchCompat switchWebviewType, AppCompatTextView version, AppCompatTextView versionName) {
        this.rootView = rootView;
        this.appreciate = appreciate;
        this.checkVersion = checkVersion;
        this.clear = clear;
        this.confirmConfig = confirmConfig;
        this.container = container;
        this.content = content;
        this.exit = exit;
        this.name = name;
        this.remoteSettings = remoteSettings;
        this.setting = setting;
        this.switchBootStartup = switchBootStartup;
        this.switchChannelNum = switchChannelNum;
        this.switchChannelReversal = switchChannelReversal;
        this.switchCompactMenu = switchCompactMenu;
        this.switchConfigAutoLoad = switchConfigAutoLoad;
        this.switchDisplaySeconds = switchDisplaySeconds;
        this.switchEnableWebviewType = switchEnableWebviewType;
        this.switchFullScreenMode = switchFullScreenMode;
        this.switchPowerPassword = switchPowerPassword;
        this.switchRequireSettingPassword = switchRequireSettingPassword;
        this.switchTime = switchTime;
        this.switchWebviewType = switchWebviewType;
        this.version = version;
        this.versionName = versionName;
    }

    /**
     * Returns the same object as getRootLayout, typed as a plain View for callers that need only
     * that.
     */
    public View getRoot() {
        return getRootLayout();
    }

    public LinearLayout getRootLayout() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no layout params from a container and is not
     * attached anywhere.
     */
    public static SettingMytv1Binding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, since addView is called on it.
     */
    public static SettingMytv1Binding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always inflates with attach set to false, even when attaching; a non-null parent then
        // only supplies layout params, and the explicit addView below does the attaching, so the
        // inflated root, not the parent, is what reaches bind.
        View root = inflater.inflate(R.layout.setting_mytv1, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // A view missing from the inflated layout makes this throw; if attachToParent was true,
        // the root has already been added to parent by then.
        return bind(root);
    }

    /**
     * Works on any view tree whose root is a LinearLayout holding every required id; it neither
     * inflates nor attaches anything.
     */
    public static SettingMytv1Binding bind(View rootView) {
        // Holds the id of the lookup in progress, so that after a break it names exactly the view
        // that was not found.
        int id;
        // Each failed lookup breaks out of this labelled block, skipping the constructor call and
        // falling through to the throw below.
        missingId: {
            // The id is recorded before each lookup; without that, the error would name the
            // previous, successful id.
            id = R.id.appreciate;
            // Each cast assumes the layout declares this id with a matching type; a different view
            // class fails with ClassCastException, not with the missing-view error.
            AppCompatButton appreciate = (AppCompatButton) ViewBindings.findChildViewById(rootView, R.id.appreciate);
            if (appreciate == null) {
                break missingId;
            }

            id = R.id.checkVersion;
            AppCompatButton checkVersion = (AppCompatButton) ViewBindings.findChildViewById(rootView, R.id.checkVersion);
            if (checkVersion == null) {
                break missingId;
            }

            id = R.id.clear;
            AppCompatButton clear = (AppCompatButton) ViewBindings.findChildViewById(rootView, R.id.clear);
            if (clear == null) {
                break missingId;
            }

            id = R.id.confirmConfig;
            AppCompatButton confirmConfig = (AppCompatButton) ViewBindings.findChildViewById(rootView, R.id.confirmConfig);
            if (confirmConfig == null) {
                break missingId;
            }

            id = R.id.container;
            ScrollView container = (ScrollView) ViewBindings.findChildViewById(rootView, R.id.container);
            if (container == null) {
                break missingId;
            }

            id = R.id.content;
            LinearLayout content = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.content);
            if (content == null) {
                break missingId;
            }

            id = R.id.exit;
            AppCompatButton exit = (AppCompatButton) ViewBindings.findChildViewById(rootView, R.id.exit);
            if (exit == null) {
                break missingId;
            }

            id = R.id.name;
            AppCompatTextView name = (AppCompatTextView) ViewBindings.findChildViewById(rootView, R.id.name);
            if (name == null) {
                break missingId;
            }

            id = R.id.remoteSettings;
            AppCompatButton remoteSettings = (AppCompatButton) ViewBindings.findChildViewById(rootView, R.id.remoteSettings);
            if (remoteSettings == null) {
                break missingId;
            }

            // This cast happens only after the first nine lookups succeed, so with several
            // problems a missing id is reported before a root of the wrong type.
            LinearLayout setting = (LinearLayout) rootView;

            // Lookups go in a fixed order, so when several ids are absent only the first in this
            // order is reported, for example switchBootStartup before switchTime.
            id = R.id.switchBootStartup;
            SwitchCompat switchBootStartup = (SwitchCompat) ViewBindings.findChildViewById(rootView, R.id.switchBootStartup);
            if (switchBootStartup == null) {
                break missingId;
            }

            id = R.id.switchChannelNum;
            SwitchCompat switchChannelNum = (SwitchCompat) ViewBindings.findChildViewById(rootView, R.id.switchChannelNum);
            if (switchChannelNum == null) {
                break missingId;
            }

            id = R.id.switchChannelReversal;
            SwitchCompat switchChannelReversal = (SwitchCompat) ViewBindings.findChildViewById(rootView, R.id.switchChannelReversal);
            if (switchChannelReversal == null) {
                break missingId;
            }

            id = R.id.switchCompactMenu;
            SwitchCompat switchCompactMenu = (SwitchCompat) ViewBindings.findChildViewById(rootView, R.id.switchCompactMenu);
            if (switchCompactMenu == null) {
                break missingId;
            }

            id = R.id.switchConfigAutoLoad;
            SwitchCompat switchConfigAutoLoad = (SwitchCompat) ViewBindings.findChildViewById(rootView, R.id.switchConfigAutoLoad);
            if (switchConfigAutoLoad == null) {
                break missingId;
            }

            id = R.id.switchDisplaySeconds;
            SwitchCompat switchDisplaySeconds = (SwitchCompat) ViewBindings.findChildViewById(rootView, R.id.switchDisplaySeconds);
            if (switchDisplaySeconds == null) {
                break missingId;
            }

            id = R.id.switchEnableWebviewType;
            SwitchCompat switchEnableWebviewType = (SwitchCompat) ViewBindings.findChildViewById(rootView, R.id.switchEnableWebviewType);
            if (switchEnableWebviewType == null) {
                break missingId;
            }

            id = R.id.switchFullScreenMode;
            SwitchCompat switchFullScreenMode = (SwitchCompat) ViewBindings.findChildViewById(rootView, R.id.switchFullScreenMode);
            if (switchFullScreenMode == null) {
                break missingId;
            }

            id = R.id.switchPowerPassword;
            SwitchCompat switchPowerPassword = (SwitchCompat) ViewBindings.findChildViewById(rootView, R.id.switchPowerPassword);
            if (switchPowerPassword == null) {
                break missingId;
            }

            id = R.id.switchRequireSettingPassword;
            SwitchCompat switchRequireSettingPassword = (SwitchCompat) ViewBindings.findChildViewById(rootView, R.id.switchRequireSettingPassword);
            if (switchRequireSettingPassword == null) {
                break missingId;
            }

            id = R.id.switchTime;
            SwitchCompat switchTime = (SwitchCompat) ViewBindings.findChildViewById(rootView, R.id.switchTime);
            if (switchTime == null) {
                break missingId;
            }

            id = R.id.switchWebviewType;
            SwitchCompat switchWebviewType = (SwitchCompat) ViewBindings.findChildViewById(rootView, R.id.switchWebviewType);
            if (switchWebviewType == null) {
                break missingId;
            }

            id = R.id.version;
            AppCompatTextView version = (AppCompatTextView) ViewBindings.findChildViewById(rootView, R.id.version);
            if (version == null) {
                break missingId;
            }

            id = R.id.versionName;
            AppCompatTextView versionName = (AppCompatTextView) ViewBindings.findChildViewById(rootView, R.id.versionName);
            if (versionName == null) {
                break missingId;
            }

            // Reached only when all twenty-three lookups succeeded; rootView is passed twice, once
            // as the root and once as setting.
            return new SettingMytv1Binding((LinearLayout) rootView, appreciate, checkVersion, clear, confirmConfig, container, content, exit, name, remoteSettings, setting, switchBootStartup, switchChannelNum, switchChannelReversal, switchCompactMenu, switchConfigAutoLoad, switchDisplaySeconds, switchEnableWebviewType, switchFullScreenMode, switchPowerPassword, switchRequireSettingPassword, switchTime, switchWebviewType, version, versionName);
        }
        // Turns the numeric id into its resource name from the root's Resources, so the message
        // shows the id's name rather than a bare number.
        String missingId = rootView.getResources().getResourceName(id);
        // Missing views are reported as NullPointerException, so a caller catching that type also
        // catches this failure.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
