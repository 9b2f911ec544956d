// Stand-in for the Facebook SDK's com.facebook.widget.FacebookDialog share dialog: present() hands the
// share to the Facebook app (com.facebook.katana) with an ACTION_SEND intent; no network.
package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

public class FacebookDialog {
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    private final Activity activity;
    private final Intent intent;

    FacebookDialog(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    /**
     * This returns nothing; the SDK's present() returns a pending call that the caller hands to
     * UiLifecycleHelper.
     */
    public void present() {
        activity.startActivity(intent);
    }

    public static class ShareDialogBuilder {
        private final Activity activity;
        private String name, link, caption, picture;

        public ShareDialogBuilder(Activity activity) {
            this.activity = activity;
        }

        public ShareDialogBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public ShareDialogBuilder setLink(String link) {
            this.link = link;
            return this;
        }

        public ShareDialogBuilder setCaption(String caption) {
            this.caption = caption;
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            this.picture = picture;
            return this;
        }

        /** True only when the Facebook app is installed. */
        public boolean canPresent() {
            // This only checks that the app is installed; the SDK also checks that the installed
            // version supports the share dialog.
            try {
                activity.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /** The share as an ACTION_SEND intent to the Facebook app: subject name, text link, extras "caption" and "picture". */
        public FacebookDialog build() {
            Intent intent = new Intent(Intent.ACTION_SEND).setPackage(FACEBOOK_PACKAGE).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, name).putExtra(Intent.EXTRA_TEXT, link)
                    .putExtra("caption", caption).putExtra("picture", picture);
            return new FacebookDialog(activity, intent);
        }
    }
}
