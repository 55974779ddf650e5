/*
 * Subclasses Capacitor's BridgeActivity without overrides, so all its behavior is inherited.
 */
package com.pririnix.kasir;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
