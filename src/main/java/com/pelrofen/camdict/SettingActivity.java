/*
 * Builds the settings screen from the R.xml.setting preference resource, then looks up single
 * preferences by key and gives them a summary or a click action. The about entry uses the
 * Activity's managed dialogs: clicking it calls showDialog(DLG_ABOUT), and onCreateDialog builds
 * the content view, the support-mail link and the follow buttons. The unlock entry opens a market
 * chooser, and it is removed from its category once the full version is detected.
 */
package com.pelrofen.camdict;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.util.AppUtil;

public class SettingActivity extends PreferenceActivity {
    /**
     * Id passed to showDialog and matched in onCreateDialog; the Activity keeps the dialog
     * returned for this id and reuses it.
     */
    private static final int DLG_ABOUT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the setters below, because each of them finds a preference by key and
        // uses it without a null check.
        addPreferencesFromResource(R.xml.setting);
        setSavePreference();
        setUnLock();
        setTextReguide();
        setFeedBack();
        setAbout();
    }

    void setSavePreference() {
        Preference save = findPreference(getString(R.string.key_save_image));
        // The summary string is a format whose argument is the image directory, so the user sees
        // where images are saved.
        save.setSummary(getString(R.string.summary_save_image, Util.DIR_DICT_IMG));
    }

    void setUnLock() {
        Preference unlock = findPreference(getString(R.string.key_setting_unlock));
        unlock.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                com.pelrofen.payment.Util.ChooseMarket(SettingActivity.this, getString(R.string.key_app_id),
                        getString(R.string.app_name), CamDictApplication.targetUrl,
                        ((CamDictApplication) getApplication()).mVerify);

                // Returning false lets the preference's default click handling go on after the
                // chooser is started.
                return false;
            }
        });
        CamDictApplication application = (CamDictApplication) getApplication();
        boolean isfull = CamDictApplication.isFullVersion();
        // In the full version the unlock entry is removed from the key_update_setting category, so
        // the listener set above cannot be reached.
        if (isfull) {
            PreferenceCategory pc = (PreferenceCategory) findPreference("key_update_setting");
            pc.removePreference(unlock);
        }
    }

    void setTextReguide() {
        Preference pf = findPreference(getString(R.string.a_settting_text_reguide));
        pf.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Clearing both flags makes the capture help and main help show again; each edit
                // is committed synchronously before the toast appears.
                PreferenceManager.getDefaultSharedPreferences(SettingActivity.this).edit()
                .putBoolean("isCaptureHelpShown", false).commit();
                PreferenceManager.getDefaultSharedPreferences(SettingActivity.this).edit()
                .putBoolean("isMainHelpShown", false).commit();

                // The verify_success string is reused as the confirmation message.
                Toast.makeText(SettingActivity.this, R.string.verify_success, Toast.LENGTH_SHORT).show();
                return false;
            }
        });
    }

    void setFeedBack() {
        Preference pf = findPreference("KEY_FEEDBACK");
        pf.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppUtil.showFeedbackDialog(SettingActivity.this);
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    void setAbout() {
        Preference pf = findPreference("KEY_ABOUT");
        pf.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The first call reaches onCreateDialog; later calls reuse the kept dialog, so its
                // content is built only once.
                showDialog(DLG_ABOUT);
                return true;
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DLG_ABOUT:
            // The about text is a format filled with the app_version string.
            View content = View.inflate(this, R.layout.about, null);
            ((TextView) content.findViewById(R.id.message)).setText(getString(R.string.about_content,
                    getString(R.string.app_version)));

            final TextView email = (TextView) content.findViewById(R.id.supportemail);
            String str = getString(R.string.a_support_email);

            int end = str.length();
            SpannableStringBuilder ssb = new SpannableStringBuilder(str);
            // The span covers the whole string, from 0 to its length, so it is drawn as link text;
            // the action comes from the click listener below, not from the span's URL.
            ssb.setSpan(new URLSpan(" "), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            email.setText(ssb);
            email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any exception while starting the mail chooser is printed and otherwise
                    // ignored, so the dialog stays open.
                    try {
                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                        sendIntent.setData(Uri.parse("mailto:support@mail.example"));
                        SettingActivity.this.startActivity(Intent.createChooser(sendIntent, ""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            View.OnClickListener follow = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // One listener serves both buttons: the facebook button id opens its page, and
                    // any other id opens the twitter page.
                    Intent i = null;
                    if (v.getId() == R.id.facebook_btn) {
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/pages/ExampleApp/100000000000000"));
                    } else {
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.twitter.com/ExampleApp"));
                    }
                    // The dialog is dismissed before the browser is started, so it is closed when
                    // the user returns.
                    dismissDialog(DLG_ABOUT);
                    startActivity(i);
                }
            };
            // Under a simplified Chinese locale both follow buttons are hidden and get no
            // listener; otherwise both share the listener above.
            if (AppUtil.isSimpleChinaLocale()) {
                content.findViewById(R.id.facebook_btn).setVisibility(View.GONE);
                content.findViewById(R.id.twitter_btn).setVisibility(View.GONE);
            }
            else {
                content.findViewById(R.id.facebook_btn).setOnClickListener(follow);
                content.findViewById(R.id.twitter_btn).setOnClickListener(follow);
            }

            // The negative button has a null listener, so it only closes the dialog.
            dialog = new AlertDialog.Builder(this).setTitle(R.string.about_title).setView(content)
                    .setNegativeButton(R.string.ok, null).create();
            break;

        default:
            // Ids other than DLG_ABOUT go to the superclass.
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
}
