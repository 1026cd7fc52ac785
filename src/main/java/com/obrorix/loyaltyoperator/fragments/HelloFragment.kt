/*
 * Shows the home screen. It greets the connected user by first and last name when a connected user
 * is stored in preferences, and it opens the 1D/2D scan screen when the QR card is tapped. The
 * click listener is set in onCreateView and the greeting is filled in onViewCreated, both on the
 * view kept in mView.
 */
package com.obrorix.loyaltyoperator.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.obrorix.loyaltyoperator.R
import com.obrorix.smartLib.util.ObrorixUtil
import com.google.android.material.card.MaterialCardView

class HelloFragment : Fragment() {

  private lateinit var mView: View

  override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
  ): View? {
    // Inflate the layout for this fragment
    mView = inflater.inflate(R.layout.hello_default, container, false)
    mView.findViewById<MaterialCardView>(R.id.cxCardQR).setOnClickListener { goToScan() }

    return mView
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // The greeting is set only when the connected_user preference exists; otherwise the layout's
    // own title stays. A missing first or last name falls back to the empty string.
    if (ObrorixUtil.getPreferences(requireContext(), "connected_user") != null) {
      val prenom: String =
          ObrorixUtil.getPreferences(
              requireContext(), "ObrorixConstants_PREF_CONNECTED_USER_FIRSTNAME", "")
      val nom: String =
          ObrorixUtil.getPreferences(requireContext(), "ObrorixConstants_PREF_CONNECTED_USER_LASTNAME", "")
      mView.findViewById<TextView>(R.id.accueilTitreTextView).text =
          String.format(getString(R.string.bonjour), prenom, nom)
    }
  }

  private fun goToScan() {
    val scan1D2D = Scan1D2D()
    // Replaces whatever fragment sits in frameLayout2 with the scan screen, using a fade
    // transition.
    val tr = requireFragmentManager().beginTransaction()
    tr.replace(R.id.frameLayout2, scan1D2D)
    tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
    tr.commit()
  }
}
