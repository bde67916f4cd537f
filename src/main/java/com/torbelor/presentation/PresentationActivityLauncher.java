/*
 * Detects which branded build is running by comparing the app_name string resource, ignoring case,
 * with a per-build name resource, and starts the social screen. isBuildOf is a static check any
 * caller can use, and launchSocialActivity calls it before starting SocialActivity.
 */
package com.torbelor.presentation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts activities of the presentation, depending on the current build.
 * 
 */
public class PresentationActivityLauncher {

	/**
	 * Each constant maps to one build_name string resource in the switch below.
	 */
	public enum PRESENTATION_BUILDS {
		MONAVIE, SYMMETRY, FLIP_CHART, BORESHA, PRESENTATION, REDMAT, MYNT
	}

	/**
	 * @param build
	 *            the builds to check; returns true if the app name matches
	 *            the build name of any of them.
	 **/
	public static boolean isBuildOf(Context context, PRESENTATION_BUILDS... build) 
	{
		// Returns true at the first build that matches; with no arguments the loop is skipped and
		// the result is false.
		for(int i = 0; i < build.length; i++)
		{
			switch(build[i])
			{
			case MONAVIE:
				// Both strings are read again for every argument, and the comparison ignores case.
				if(context.getString(R.string.app_name).equalsIgnoreCase(context.getString(R.string.build_name_monavie)))
					return true;
				break;
			case SYMMETRY:
				if(context.getString(R.string.app_name).equalsIgnoreCase(context.getString(R.string.build_name_symmetry)))
					return true;
				break;
			case FLIP_CHART:
				if(context.getString(R.string.app_name).equalsIgnoreCase(context.getString(R.string.build_name_flipchart)))
					return true;
				break;
			case BORESHA:
				if(context.getString(R.string.app_name).equalsIgnoreCase(context.getString(R.string.build_name_boresha)))
					return true;
				break;
			case PRESENTATION:
				if(context.getString(R.string.app_name).equalsIgnoreCase(context.getString(R.string.build_name_presentation)))
					return true;
				break;
			case REDMAT:
				if(context.getString(R.string.app_name).equalsIgnoreCase(context.getString(R.string.build_name_redmat)))
					return true;
				break;
			case MYNT:
				if(context.getString(R.string.app_name).equalsIgnoreCase(context.getString(R.string.build_name_mynt)))
					return true;
				break;
			}
		}
		return false;
	}

	
	
	public static void launchSocialActivity(Context context, Bundle bundle){
		// MONAVIE and MYNT builds take this branch; every other build takes the else branch.
		if(isBuildOf(context, PRESENTATION_BUILDS.MONAVIE, PRESENTATION_BUILDS.MYNT)){
			Intent intent = new Intent(context, SocialActivity.class);
			// A null bundle adds no extras; otherwise the bundle's entries are added to the
			// intent.
			if(bundle != null) intent.putExtras(bundle);
			context.startActivity(intent);
		}else{
			Intent intent = new Intent(context, SocialActivity.class);
			if(bundle != null) intent.putExtras(bundle);
			context.startActivity(intent);
			
		}
	}
	
	
}
