/*
 * Keeps menu settings in a private SharedPreferences file named PWPINFO, reached through one
 * lazily created shared instance. Each getter returns the stored value or a fixed default. Each
 * setter writes one key and commits it synchronously before returning.
 */
package com.zennolor.avc.pj;

import android.content.Context;
import android.content.SharedPreferences;

public class PwpinfoController
{
	/**
	 * This text is the key name, and getMenuWidePc also uses the same text as its default, so an
	 * unset size reads as "XGA".
	 */
	private static final String PREFERENCE_KEY_PJSIZE_SETTING = "XGA";
	private static PwpinfoController instance = null ;
	private SharedPreferences sharedPreferences = null ;

	/**
	 * Builds the instance on the first call using that context; contexts passed on later calls are
	 * ignored.
	 */
	static public PwpinfoController getInstance( Context cnt )
	{
		if( instance == null )
		{
			instance = new PwpinfoController( cnt ) ;
		}
		
		return instance ;
	}

	private PwpinfoController( Context cnt )
	{
		sharedPreferences = cnt.getSharedPreferences( "PWPINFO" , Context.MODE_PRIVATE  ) ;
	}


	/**
	 * Stores the flag under SendScreenShot, a key separate from the OneShot setting.
	 */
	public void setSendScreenShotPc( boolean oneshot )
	{

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean( "SendScreenShot" , oneshot ) ;

		// commit writes to storage before returning; its boolean success result is not checked.
		editor.commit() ;

	}

	public boolean getMenuOneShotPc()
	{
		// Defaults to true when the OneShot key has never been written.
		return sharedPreferences.getBoolean( "OneShot" , true ) ;
	}

	public void setMenuOneShotPc( boolean oneshot )
	{

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean( "OneShot" , oneshot ) ;

		editor.commit() ;

	}

	public String getMenuTimeOutPc()
	{
		// Returns the timeout as text, "10" if unset; callers must parse it themselves.
		return sharedPreferences.getString( "TimeOut" , "10" ) ;

	}

	public void setMenuTimeOutPc( String min )
	{

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString( "TimeOut" , min ) ;

		editor.commit() ;

	}

	public String getMenuConnectSetPc()
	{
		// Defaults to "SEARCH" when no connection type has been stored.
		return sharedPreferences.getString( "SearchType" , "SEARCH" ) ;
	}
	
	public void setMenuConnectSetPc( String type )
	{
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString( "SearchType" , type ) ;

		editor.commit() ;	
	}
	
	public String getMenuSsStartPc()
	{
		return sharedPreferences.getString( "SsStart" , "TOP" ) ;
	}
	
	public void setMenuSsStartPc( String start )
	{
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString( "SsStart" , start ) ;

		editor.commit() ;	
	}
	
	public String getMenuSsLoopPc()
	{
		return sharedPreferences.getString( "SsLoop" , "LOOP" ) ;
	}
	
	public void setMenuSsLoopPc( String loop )
	{
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString( "SsLoop" , loop ) ;

		editor.commit() ;	
	}
	
	public String getMenuSsIntervalPc()
	{
		return sharedPreferences.getString( "SsInterval" , "5" ) ;
	}
	
	public void setMenuSsIntervalPc( String Interval )
	{
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString( "SsInterval" , Interval ) ;

		editor.commit() ;	
	}
	
	public String getMenuWidePc()
	{		
		// Reads the size setting under the "XGA" key, falling back to "XGA" itself when unset.
		return sharedPreferences.getString( PREFERENCE_KEY_PJSIZE_SETTING , "XGA" );
	}
	
	public void setMenuWidePc( String wide )
	{
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString( PREFERENCE_KEY_PJSIZE_SETTING , wide ) ;

		editor.commit() ;	
	}

}
