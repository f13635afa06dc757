// Stand-in for the Salesforce Marketing Cloud SDK's MarketingCloudConfig, which no registry serves.
package com.salesforce.marketingcloud;

import android.content.Context;

import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions;

public class MarketingCloudConfig {
    private final String applicationId;
    private final String accessToken;
    private final String senderId;
    private final String marketingCloudServerUrl;
    private final String mid;
    private final NotificationCustomizationOptions notificationCustomizationOptions;
    private final boolean geofencingEnabled;

    private MarketingCloudConfig(Builder b) {
        applicationId = b.applicationId;
        accessToken = b.accessToken;
        senderId = b.senderId;
        marketingCloudServerUrl = b.marketingCloudServerUrl;
        mid = b.mid;
        notificationCustomizationOptions = b.notificationCustomizationOptions;
        geofencingEnabled = b.geofencingEnabled;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String senderId() {
        return senderId;
    }

    public boolean geofencingEnabled() {
        return geofencingEnabled;
    }

    public static class Builder {
        private String applicationId;
        private String accessToken;
        private String senderId;
        private String marketingCloudServerUrl;
        private String mid;
        private NotificationCustomizationOptions notificationCustomizationOptions;
        private boolean geofencingEnabled;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder setSenderId(String senderId) {
            this.senderId = senderId;
            return this;
        }

        public Builder setMarketingCloudServerUrl(String url) {
            this.marketingCloudServerUrl = url;
            return this;
        }

        public Builder setMid(String mid) {
            this.mid = mid;
            return this;
        }

        public Builder setNotificationCustomizationOptions(NotificationCustomizationOptions options) {
            this.notificationCustomizationOptions = options;
            return this;
        }

        public Builder setGeofencingEnabled(boolean enabled) {
            this.geofencingEnabled = enabled;
            return this;
        }

        /**
         * The context is not used and the server URL is not required here, while the SDK's builder
         * also requires marketingCloudServerUrl.
         */
        public MarketingCloudConfig build(Context context) {
            if (applicationId == null || applicationId.isEmpty()) {
                throw new IllegalStateException("Missing required property: applicationId");
            }
            if (accessToken == null || accessToken.isEmpty()) {
                throw new IllegalStateException("Missing required property: accessToken");
            }
            if (notificationCustomizationOptions == null) {
                throw new IllegalStateException("Missing required property: notificationCustomizationOptions");
            }
            return new MarketingCloudConfig(this);
        }
    }
}
