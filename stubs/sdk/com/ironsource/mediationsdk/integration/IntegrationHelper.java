// Stand-in for the IronSource ad SDK (see IronSource): there is no integration to check.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;

public class IntegrationHelper {

    public static void validateIntegration(Activity activity) {
    }
}
