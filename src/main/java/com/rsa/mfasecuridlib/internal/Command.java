/*
 * Declares one no-argument callback, onUpdate, that implementing classes supply.
 */
package com.rsa.mfasecuridlib.internal;

public interface Command
{
	void onUpdate();
}
