/*
 * Gson model of one alert, with its identifier, title, nag type and buttons, each button having a
 * title and an action URL.
 */
package fi.selbenix.editions.internal.model;

import com.google.gson.annotations.SerializedName;

/**
 * An alert the app config or the issue list asks the app to show once per identifier, or on
 * every launch when nag_type is 0.
 */
public final class AlertConfiguration {
    @SerializedName("identifier")
    public String identifier;
    @SerializedName("title")
    public String title;
    @SerializedName("nag_type")
    private int nagType = 1;
    @SerializedName("buttons")
    public Button[] buttons;

    public int getNagType() {
        return nagType;
    }

    public static final class Button {
        @SerializedName("title")
        public String title;
        @SerializedName("action_url")
        public String actionUrl;
    }
}
