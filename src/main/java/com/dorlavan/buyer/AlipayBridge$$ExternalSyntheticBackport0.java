package com.dorlavan.buyer;

/**
 * Declares no members, so it holds no state or behaviour.
 */
public final class AlipayBridge$$ExternalSyntheticBackport0 {}
