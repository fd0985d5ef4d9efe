/*
 * Reports whether the app's package name equals a fixed one, ignoring case.
 */
package com.solvolia.utils;

public class Package {
	
	public static boolean isDroidTV() {		
	
		return Utilities.getPackageName().equalsIgnoreCase("com.solvolia.droidtv2");
	}

}
