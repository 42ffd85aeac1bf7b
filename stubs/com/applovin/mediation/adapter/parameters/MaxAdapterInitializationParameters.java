/*
 * Stand-in for AppLovin MAX's adapter start-up parameters, which MAX hands to the adapter.
 */
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

public interface MaxAdapterInitializationParameters {
    Bundle getServerParameters();
}
