// Stand-in for com.pw.droplet.braintree.Braintree,
// the payment module of a fork of react-native-braintree, written for this build: only the members the SDK calls.
// The stand-in starts no payment, so no payment is ever pending: a payment activity's result completes nothing
// (answers unpaid).
package com.pw.droplet.braintree;

import android.app.Activity;
import android.content.Intent;

import com.braintreepayments.api.VenmoClient;

public class Braintree {
    private VenmoClient mVenmoClient;

    /** The result of a payment activity; no payment of the stand-in waits for one. */
    public void onPaymentActivityResume(Activity activity, int requestCode, Intent data) {
    }

    /** The Venmo client to pay with from now on. */
    public void updateVenmoClient(Activity activity, VenmoClient venmoClient) {
        mVenmoClient = venmoClient;
    }
}
