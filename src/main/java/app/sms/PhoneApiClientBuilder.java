/*
 * Builder that the Play services Api layer calls to create its client, which here is a
 * PhoneSmsClient.
 */
package app.sms;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;

import smsclient.PhoneSmsClient;

import apicallbacks.ConnectionCallbacks;
import apicallbacks.ConnectionFailedListener;

import apisettings.ClientSettings;

public final class PhoneApiClientBuilder extends Api.AbstractClientBuilder
{
    /**
     * Passes context, looper, settings and both connection callbacks straight to PhoneSmsClient.
     */
    @Override
    public final Api.Client b(final Context context, final Looper looper, final ClientSettings clientSettings, final Object options, final ConnectionCallbacks connectionCallbacks, final ConnectionFailedListener connectionFailedListener) {
        return new PhoneSmsClient(context, looper, clientSettings, connectionCallbacks, connectionFailedListener);
    }
}
