/*
 * A horizontal strip that shows a text and an underlined access button, inflated from a layout and
 * coloured once at construction. The text, the button label and the button's click listener are
 * set later through the accessors, which read and write the two child views directly. The text
 * colour is shared by the text, the separator and the button.
 */
package fi.selbenix.maggio.library.news.paywall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import kotlin.jvm.internal.Intrinsics;

@SuppressLint("ViewConstructor")
public final class PaywallMeterStripView extends LinearLayout {

    private final TextView textView;
    private final Button getAccessButton;

    public PaywallMeterStripView(Context context, int backgroundColor, int textColor) {
        super(context);

        // Inflates the layout with this view as its root, so the ids below are looked up among the
        // inflated children.
        inflate(getContext(), R.layout.m_paywall_meter_strip, this);

        LinearLayout container = findViewById(R.id.m_paywall_meter_strip);
        textView = findViewById(R.id.m_paywall_meter_strip_text);
        // Throws at once if the layout lacks these ids, rather than failing later inside a setter.
        Intrinsics.checkNotNullExpressionValue(textView, "findViewById(...)");
        getAccessButton = findViewById(R.id.m_paywall_meter_strip_button);
        Intrinsics.checkNotNullExpressionValue(getAccessButton, "findViewById(...)");

        View separator = findViewById(R.id.m_paywall_meter_separator);
        separator.setBackgroundColor(textColor);

        container.setBackgroundColor(backgroundColor);
        textView.setTextColor(textColor);

        getAccessButton.setTextColor(textColor);

        // OR-ing the flag keeps the button's existing paint flags and only adds underlining.
        getAccessButton.setPaintFlags(getAccessButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    public CharSequence getGetAccessText() {
        return getAccessButton.getText();
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setGetAccessText(CharSequence text) {
        getAccessButton.setText(text);
    }

    public void setOnGetAccessClickListener(OnClickListener onClickListener) {
        Intrinsics.checkNotNullParameter(onClickListener, "listener");
        getAccessButton.setOnClickListener(onClickListener);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }
}
