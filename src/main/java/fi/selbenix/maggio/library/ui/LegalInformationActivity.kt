/*
 * A single-screen activity that inflates its view binding, titles the window with the
 * legal-notices string and fills its one text view from a string resource. It holds no state and
 * reads nothing from its intent.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MActivityLegalInformationBinding

/**
 * Shows the legal notices; the settings page starts it from the app version row.
 */
class LegalInformationActivity : AppCompatActivity() {

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val binding = MActivityLegalInformationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.ui_legal_notices)
        binding.legalInformationTextView.text = getString(R.string.m_legal_information_text)
    }
}
