/*
 * Declares an empty public final class with no fields or methods.
 */
package com.welrania.smsgateway.legacy;

public final /* synthetic */ class SubscriptionApi22$$ExternalSyntheticApiModelOutline0 {
}
