/*
 * Default values for preference reads; a null pattern means none is set.
 */
package com.syvavan.applockandvault.util;

public class PrefDefaults
{
	public static final String defaultPattern = null;
	public static final Boolean defaultEnabled = true;
}
