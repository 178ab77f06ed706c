/*
 * Creates a new SmsRetrieverClient for the given context, backed by zzu.
 */
package app.sms;

import android.content.Context;

import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.internal.auth_api_phone.zzu;

public final class SmsRetrieverClientFactory {
    public static SmsRetrieverClient create(final Context context) {
        return new zzu(context);
    }
}
