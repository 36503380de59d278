package com.facebook.appevents;

import android.content.Context;

import java.math.BigDecimal;
import java.util.Currency;

import standin.Calls;

/** Stand-in for Facebook's app events logger (an analytics service, not rebuilt): it prints each purchase. */
public class AppEventsLogger {
	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logPurchase(BigDecimal amount, Currency currency) {
		Calls.record("AppEventsLogger.logPurchase", amount, currency);
	}
}
