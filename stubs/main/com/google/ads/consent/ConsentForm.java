// Stand-in for the consent SDK (not served): a plain dialog with the options the app enabled;
// the choice is recorded in ConsentInformation and reported to the listener.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {
    private final Builder builder;

    private ConsentForm(Builder builder) {
        this.builder = builder;
    }

    public void load() {
        // Reports loaded on the next main-thread turn with nothing fetched, where the SDK first
        // downloads the form.
        new Handler(Looper.getMainLooper()).post(builder.listener::onConsentFormLoaded);
    }

    public void show() {
        final List<ConsentStatus> statuses = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        if (builder.personalized) { statuses.add(ConsentStatus.PERSONALIZED); labels.add("Personalised ads"); }
        if (builder.nonPersonalized) { statuses.add(ConsentStatus.NON_PERSONALIZED); labels.add("Non-personalised ads"); }
        if (builder.adFree) { statuses.add(null); labels.add("Ad-free version"); }
        // A plain list dialog stands in for the SDK's web form, and its title shows the privacy
        // URL's text.
        new AlertDialog.Builder(builder.context)
                .setTitle("Privacy: " + builder.privacyUrl)
                .setCancelable(false)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    ConsentInformation info = ConsentInformation.getInstance(builder.context);
                    ConsentStatus status = statuses.get(which);
                    if (status != null) info.setConsentStatus(status);
                    builder.listener.onConsentFormClosed(status != null ? status : ConsentStatus.UNKNOWN, status == null);
                })
                .show();
        builder.listener.onConsentFormOpened();
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener = new ConsentFormListener() {};
        private boolean personalized, nonPersonalized, adFree;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFree = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
