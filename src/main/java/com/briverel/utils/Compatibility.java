/*
 * Reports the platform API level, cached in a static after the first successful read, and flags
 * one brand and device pair as unsupported. A failed reflection read returns 0 without caching, so
 * the next call retries and isSdkAtLeast answers false for any positive target.
 */
package com.briverel.utils;

import android.os.Build;

import java.lang.reflect.Field;

public class Compatibility {
	private static final String LOG_TAG = "Compat";

	private static int cachedSdkVersion = 0;
	
	
	public static boolean isSupportedDevice() {
		
		boolean brandIsArchos = Build.BRAND.equalsIgnoreCase( "archos" );
		boolean deviceIsArchos = Build.DEVICE.equalsIgnoreCase( "g7a" );
		
		if ( brandIsArchos && deviceIsArchos ) {
			
			return false;
		}
		
		return true;
	}
	

	public static int getSdkVersion() {
		
		int sdkVersion = 0;
		

		if ( cachedSdkVersion > 0 ) {
			
			sdkVersion = cachedSdkVersion;
			
		} else {
			
			// A VERSION.SDK string of "3" is taken directly, without reflection.
			boolean isRunningDroidOnCupcake = Build.VERSION.SDK.equalsIgnoreCase( "3" );
			
			if ( isRunningDroidOnCupcake ) {
				
				cachedSdkVersion = 3;
				
			} else {
				
				try {
					
					// SDK_INT is read by reflection
					Field field = Build.VERSION.class.getDeclaredField( "SDK_INT" );
					
					cachedSdkVersion = ( Integer ) field.get( null );
					
				} catch ( Exception e ) {
					
					return sdkVersion;
				}
			}
			
			sdkVersion = cachedSdkVersion;
		}
		
		return sdkVersion;

	}
	

	public static boolean isSdkAtLeast( final int sdkTargetVersion ) {
		
		return ( getSdkVersion() >= sdkTargetVersion );
	}


}
