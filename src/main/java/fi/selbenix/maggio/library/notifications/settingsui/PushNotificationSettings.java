/*
 * Backs a notification settings screen by reading and writing a UserProfile against a fixed
 * configuration. The global user-visible switch passes straight to the profile; each topic's state
 * comes from the profile's override map, falling back to the topic's autoEnable default.
 */
package fi.selbenix.maggio.library.notifications.settingsui;

import fi.selbenix.common.notifications.PushNotificationTopic;
import fi.selbenix.common.notifications.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.UserProfile;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.MapsKt;

public final class PushNotificationSettings {
    private final PushNotificationsConfiguration pushNotificationConfig;
    private final UserProfile userProfile;

    public PushNotificationSettings(UserProfile userProfile, PushNotificationsConfiguration pushNotificationConfig) {
        Intrinsics.checkNotNullParameter(userProfile, "userProfile");
        Intrinsics.checkNotNullParameter(pushNotificationConfig, "pushNotificationConfig");
        this.userProfile = userProfile;
        this.pushNotificationConfig = pushNotificationConfig;
    }

    public final boolean getAreUserVisiblePushNotificationsEnabled() {
        return this.userProfile.areUserVisiblePushNotificationsEnabled();
    }

    public final boolean isTopicEnabled(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        PushNotificationTopic topic = this.topicWithIdentifier(id);
        // Ids not listed in the configuration read as disabled, even if setTopicEnabled stored an
        // override for them.
        if(topic == null) {
            return false;
        }
        Map map = this.userProfile.pushTopicEnableOverrides();
        if(map != null) {
            Boolean enabled = (Boolean)map.get(topic.getId());
            // An override wins over the default: with autoEnable true and an override of false the
            // result is false; with no entry the default true is returned.
            if(enabled != null) {
                return enabled.booleanValue();
            }
        }
        return topic.getAutoEnable();
    }

    public final void setAreUserVisiblePushNotificationsEnabled(boolean enabled) {
        this.userProfile.setAreUserVisiblePushNotificationsEnabled(enabled);
    }

    public final void setTopicEnabled(String id, boolean enabled) {
        Intrinsics.checkNotNullParameter(id, "id");
        Map overrides = this.userProfile.pushTopicEnableOverrides();
        // The overrides are copied into a mutable map, or a new one is made when none exist, and
        // the whole map is written back.
        Map m = overrides != null ? MapsKt.toMutableMap(overrides) : new LinkedHashMap();
        m.put(id, Boolean.valueOf(enabled));
        this.userProfile.setPushTopicEnableOverrides(m);
    }

    private final PushNotificationTopic topicWithIdentifier(String id) {
        // Linear search; the first topic whose id equals the given id is returned.
        for(Object topic : (Iterable) this.pushNotificationConfig.getTopics()) {
            if(Intrinsics.areEqual(((PushNotificationTopic)topic).getId(), id)) {
                return (PushNotificationTopic)topic;
            }
        }
        return null;
    }
}
