/*
 * Holds typed references to the m_paywall_meter_strip layout: a LinearLayout root that contains a
 * separator, a button and a text view. inflate produces the root and hands it to bind. bind
 * resolves the three children by id and throws a NullPointerException that names the first one it
 * cannot find, so a returned binding always has every field set.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MPaywallMeterStripBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View mPaywallMeterSeparator;

  /**
   * The same object as the root that getRoot returns, not a separate child.
   */
  @NonNull
  public final LinearLayout mPaywallMeterStrip;

  @NonNull
  public final Button mPaywallMeterStripButton;

  @NonNull
  public final TextView mPaywallMeterStripText;

  private MPaywallMeterStripBinding(@NonNull LinearLayout rootView,
      @NonNull View mPaywallMeterSeparator, @NonNull LinearLayout mPaywallMeterStrip,
      @NonNull Button mPaywallMeterStripButton, @NonNull TextView mPaywallMeterStripText) {
    this.rootView = rootView;
    this.mPaywallMeterSeparator = mPaywallMeterSeparator;
    this.mPaywallMeterStrip = mPaywallMeterStrip;
    this.mPaywallMeterStripButton = mPaywallMeterStripButton;
    this.mPaywallMeterStripText = mPaywallMeterStripText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MPaywallMeterStripBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MPaywallMeterStripBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to the code below, so the inflater returns the strip itself. A true
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.m_paywall_meter_strip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MPaywallMeterStripBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.m_paywall_meter_separator;
      // Kept as a plain View, so no cast can fail for this lookup.
      View mPaywallMeterSeparator = ViewBindings.findChildViewById(id, rootView);
      if (mPaywallMeterSeparator == null) {
        break missingId;
      }

      // Taken from the root rather than looked up, because findChildViewById only searches beneath
      // rootView and would never match the root's own id. If the root is not a LinearLayout, this
      // cast throws ClassCastException before the button is checked.
      LinearLayout mPaywallMeterStrip = (LinearLayout) rootView;

      id = R.id.m_paywall_meter_strip_button;
      Button mPaywallMeterStripButton = (Button) ViewBindings.findChildViewById(id, rootView);
      if (mPaywallMeterStripButton == null) {
        break missingId;
      }

      id = R.id.m_paywall_meter_strip_text;
      TextView mPaywallMeterStripText = (TextView) ViewBindings.findChildViewById(id, rootView);
      if (mPaywallMeterStripText == null) {
        break missingId;
      }

      return new MPaywallMeterStripBinding((LinearLayout) rootView, mPaywallMeterSeparator,
          mPaywallMeterStrip, mPaywallMeterStripButton, mPaywallMeterStripText);
    }
    // id still holds the lookup that broke out. For example, a missing text view yields a name
    // ending in id/m_paywall_meter_strip_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
