/*
 * Checks whether this app is the default SMS app, and builds the system intent that asks the user
 * to make it the default.
 */
package com.welrania.smsgateway.legacy;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

final class SmsRoleApi19 {
    static boolean isDefault(Context context) { return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context)); }
    static Intent intent(Context context) {
        return new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.getPackageName());
    }
}
