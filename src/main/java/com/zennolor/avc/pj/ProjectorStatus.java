/*
 * Holds one projector's discovery and connection details as a mutable value object: a constructor
 * fills it, and getters and setters then read and adjust it. It can pass between Android
 * components as a Parcelable. For that, writeToParcel and the private Parcel constructor must
 * write and read the same fields in the same order. It can also go through Java serialization. The
 * list operation class stores instances of it and matches them by getPjName and getPjIpAddr.
 */
package com.zennolor.avc.pj;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ProjectorStatus implements Parcelable,Serializable
{
	/**
	 * Fixes the serialization identity; changing it makes instances serialized earlier unreadable
	 * by this class.
	 */
	private static final long serialVersionUID = 2566409198731739806L;

	private String name ;
	/**
	 * Filled from the pjId constructor argument, not pjName; getPjName returns it, and the list
	 * uses it for duplicate checks.
	 */
	private String projName ;
	private String ipAddr ;
	private String hostName ;
	private String appVersion ;
	private boolean isPasswordRequired = false ;
	private String modelName ;
	private int ConnectMode;
	private String SsidName ;
	private boolean signageSetting;
	private String category;
	private boolean m_browserRemocon;
	/**
	 * Only the constructor that takes sSimpleIp sets this; the other constructors and the Parcel
	 * path leave it null.
	 */
	private String sSimpleAddr = null;

	private boolean m_bConferenceMode = false; // true:conference mode

	private boolean m_bVueMagicMode = false; // true:VueMagic mode
	private boolean m_bExitWebForVueMagic = false; // true:exit WebService for VueMagic mode.

	private int		m_iDbm = 0; // signal level in dBm (default: 0)

	/**
	 * Set only through setSetPassword or the VueMagic constructor's bFirst argument, and carried
	 * through parceling.
	 */
	private boolean m_bSetPassword = false;

	public String getSimpleIp() {
		return sSimpleAddr;
	}

	public String getPjModelName() {
		return modelName;
	}

	public String getName()
	{
		return name ;
	}
	public String getPjName()
	{
		return projName ;
	}
	public String getPjIpAddr()
	{
		return ipAddr ;
	}

	public String getHostName()
	{
		return hostName ;
	}

	public String getAppVersion()
	{
		return appVersion ;
	}

	public boolean getIsPasswordRequired()
	{
		return isPasswordRequired ;
	}

	public int getConnectMode()
	{
		return ConnectMode ;
	}

	public String getSsidName()
	{
		return SsidName ;
	}

	public boolean getSignageSetting()
	{
		return signageSetting ;
	}

	public String getCategory()
	{
		return category ;
	}

	/**
	 * Returns the stored signal level, which stays 0 unless a constructor with a dbm argument set
	 * it; there is no setter for it.
	 */
	public int getLevel() {
		return m_iDbm;
	}

	public boolean getBrowserRemocon()
	{
		return m_browserRemocon ;
	}

	public boolean getConferenceMode()
	{
		return m_bConferenceMode;
	}

	public boolean getVueMagicMode()
	{
		return m_bVueMagicMode;
	}

	public void setName(String val)
	{
		name = val ;
	}
	public void setPjName(String val)
	{
		projName = val ;
	}
	public void setPjIpAddr(String val)
	{
		ipAddr = val ;
	}
	public void setHostName(String val)
	{
		hostName = val ;
	}
	public void setAppVersion(String val)
	{
		appVersion = val ;
	}
	public void setIsPasswordRequired(boolean val)
	{
		isPasswordRequired = val ;
	}

	public void setConnectMode(int val)
	{
		ConnectMode = val ;
	}

	public void setSsidName(String val)
	{
		SsidName = val ;
	}

	public void setSignageSetting(boolean val)
	{
		signageSetting = val ;
	}

	public void setCategory(String val)
	{
		category = val ;
	}

	public void setBrowserRemocon(boolean val)
	{
		m_browserRemocon = val;
	}

	public void setConferenceMode(boolean val) {
		m_bConferenceMode = val;
	}

	public void setVueMagicMode(boolean val) {
		m_bVueMagicMode = val;
	}

	/**
	 * Returns the exit-WebService flag and changes nothing; setSetExitWebForVueMagic is the method
	 * that writes it.
	 */
	public boolean setExitWebForVueMagic() {
		return m_bExitWebForVueMagic;
	}

	public void setSetExitWebForVueMagic(boolean val){
		m_bExitWebForVueMagic = val;
	}

	public void setSetPassword(boolean exec) {
		m_bSetPassword = exec;
	}

	public boolean getSetPassword() {
		return m_bSetPassword;
	}

	/**
	 * Base constructor: pjName fills name and pjId fills projName. The signal level starts at 0,
	 * the simple address at null, and the conference, VueMagic, exit-WebService and set-password
	 * flags at false.
	 */
	public ProjectorStatus( String pjName , String pjId , String pjIp , String pjHostName, String pjVersion, boolean pjPasswordRequired ,
							String pjModelName, int pjConnect , String pjSsidName, boolean pjSignageSetting, String pjCategory, boolean m_browserRemocon)
	{
		this.name = pjName ;
		this.projName = pjId ;
		this.ipAddr = pjIp ;
		this.hostName = pjHostName ;
		this.appVersion = pjVersion ;
		this.isPasswordRequired = pjPasswordRequired ;
		this.modelName = pjModelName ;
		this.ConnectMode = pjConnect;
		this.SsidName = pjSsidName;
		this.signageSetting = pjSignageSetting;
		this.category = pjCategory;
		this.m_browserRemocon = m_browserRemocon;
		this.sSimpleAddr = null;
		this.m_iDbm = 0;
		this.m_bConferenceMode = false;
		this.m_bVueMagicMode = false;
		this.m_bExitWebForVueMagic = false;
		this.m_bSetPassword = false;

	}

	/**
	 * Same as the base constructor, but it also takes the signal level from dbm and the conference
	 * flag from bConference.
	 */
	public ProjectorStatus( String pjName , String pjId , String pjIp , String pjHostName, String pjVersion, boolean pjPasswordRequired ,
							String pjModelName,int pjConnect , String pjSsidName, boolean pjSignageSetting, String pjCategory, boolean m_browserRemocon, int dbm, boolean bConference)
	{
		this.name = pjName ;
		this.projName = pjId ;
		this.ipAddr = pjIp ;
		this.hostName = pjHostName ;
		this.appVersion = pjVersion ;
		this.isPasswordRequired = pjPasswordRequired ;
		this.modelName = pjModelName ;
		this.ConnectMode = pjConnect;
		this.SsidName = pjSsidName;
		this.signageSetting = pjSignageSetting;
		this.category = pjCategory;
		this.m_browserRemocon = m_browserRemocon;
		this.sSimpleAddr = null;
		this.m_iDbm = dbm;
		this.m_bConferenceMode = bConference;
		this.m_bVueMagicMode = false;
		this.m_bExitWebForVueMagic = false;
		this.m_bSetPassword = false;
	}

	/**
	 * The only constructor that sets the simple address; it also takes the signal level and the
	 * conference flag.
	 */
	public ProjectorStatus( String pjName , String pjId , String pjIp , String pjHostName, String pjVersion, boolean pjPasswordRequired ,
			String pjModelName,int pjConnect , String pjSsidName, boolean pjSignageSetting, String pjCategory,boolean m_browserRemocon,
							String sSimpleIp, int iDbm, boolean bConferenceMode)
	{
		this.name = pjName ;
		this.projName = pjId ;
		this.ipAddr = pjIp ;
		this.hostName = pjHostName ;
		this.appVersion = pjVersion ;
		this.isPasswordRequired = pjPasswordRequired ;
		this.modelName = pjModelName ;
		this.ConnectMode = pjConnect;
		this.SsidName = pjSsidName;
		this.signageSetting = pjSignageSetting;
		this.category = pjCategory;
		this.m_browserRemocon = m_browserRemocon;
		this.sSimpleAddr = sSimpleIp;
		this.m_iDbm = iDbm;
		this.m_bConferenceMode = bConferenceMode;
		this.m_bVueMagicMode = false;
		this.m_bExitWebForVueMagic = false;
		this.m_bSetPassword = false;
	}

	/**
	 * Takes the conference flag but leaves the signal level at 0 and the simple address null.
	 */
	public ProjectorStatus( String pjName , String pjId , String pjIp , String pjHostName, String pjVersion, boolean pjPasswordRequired ,
			String pjModelName,int pjConnect , String pjSsidName, boolean pjSignageSetting, String pjCategory,boolean m_browserRemocon, boolean bConferenceMode)
	{
		this.name = pjName ;
		this.projName = pjId ;
		this.ipAddr = pjIp ;
		this.hostName = pjHostName ;
		this.appVersion = pjVersion ;
		this.isPasswordRequired = pjPasswordRequired ;
		this.modelName = pjModelName ;
		this.ConnectMode = pjConnect;
		this.SsidName = pjSsidName;
		this.signageSetting = pjSignageSetting;
		this.category = pjCategory;
		this.m_browserRemocon = m_browserRemocon;
		this.sSimpleAddr = null;
		this.m_iDbm = 0;
		this.m_bConferenceMode = bConferenceMode;
		this.m_bVueMagicMode = false;
		this.m_bExitWebForVueMagic = false;
		this.m_bSetPassword = false;
	}

	/**
	 * Used for VueMagic: SSID, signage, category and browser remote get fixed values (empty SSID,
	 * category "0", both booleans false), and bFirst is stored as the set-password flag.
	 */
	public ProjectorStatus( String pjName , String pjId , String pjIp , String pjHostName, String pjVersion, boolean pjPasswordRequired ,
			String pjModelName,int pjConnect,boolean bVueMagic,boolean bExitVueMagic ,boolean bFirst)
	{
		this.name = pjName ;
		this.projName = pjId ;
		this.ipAddr = pjIp ;
		this.hostName = pjHostName ;
		this.appVersion = pjVersion ;
		this.isPasswordRequired = pjPasswordRequired ;
		this.modelName = pjModelName ;
		this.ConnectMode = pjConnect;
		this.SsidName = "";
		this.signageSetting = false;
		this.category = "0";
		this.m_browserRemocon = false;
		this.sSimpleAddr = null;
		this.m_iDbm = 0;
		this.m_bConferenceMode = false;
		this.m_bVueMagicMode = bVueMagic;
		this.m_bExitWebForVueMagic = bExitVueMagic;
		this.m_bSetPassword = bFirst;
	}

	/**
	 * Rebuilds an instance from the strings writeToParcel wrote, in exactly that order; reading
	 * one out of order shifts every later field. Booleans come back through Boolean.parseBoolean,
	 * so any text other than "true" (case ignored) gives false.
	 */
	private ProjectorStatus( Parcel parcel )
	{
		name = parcel.readString() ;
		projName = parcel.readString() ;
		ipAddr = parcel.readString() ;
		hostName = parcel.readString() ;
		appVersion = parcel.readString() ;
		isPasswordRequired = Boolean.parseBoolean( parcel.readString() ) ;
		modelName = parcel.readString() ;
		// ConnectMode travels as text; if it does not parse as an int, the mode falls back to 0.
		// The string was already consumed, so the remaining reads stay in step.
		try
		{
			ConnectMode = Integer.parseInt( parcel.readString() ) ;
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
			ConnectMode = 0;
		};

		SsidName = parcel.readString() ;
		signageSetting = Boolean.parseBoolean( parcel.readString() ) ;
		category = parcel.readString() ;
		m_browserRemocon = Boolean.parseBoolean( parcel.readString() ) ;
		m_bConferenceMode = Boolean.parseBoolean( parcel.readString() ) ;
		m_bVueMagicMode = Boolean.parseBoolean( parcel.readString() ) ;
		m_bExitWebForVueMagic = Boolean.parseBoolean( parcel.readString() ) ;
		m_bSetPassword = Boolean.parseBoolean( parcel.readString() ) ;
	}

	/**
	 * Writes each field as a string, with numbers and booleans converted by String.valueOf, e.g.
	 * ConnectMode 2 becomes "2" and true becomes "true". The simple address and signal level are
	 * not written, so a copy read back has null and 0 for them.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString( name ) ;
		dest.writeString( projName ) ;
		dest.writeString( ipAddr ) ;
		dest.writeString( hostName ) ;
		dest.writeString( appVersion ) ;
		dest.writeString( String.valueOf( isPasswordRequired ) ) ;
		dest.writeString( modelName ) ;
		dest.writeString( String.valueOf( ConnectMode) ) ;
		dest.writeString( SsidName ) ;
		dest.writeString( String.valueOf( signageSetting) ) ;
		dest.writeString( category ) ;
		dest.writeString( String.valueOf( m_browserRemocon) ) ;
		dest.writeString( String.valueOf( m_bConferenceMode) ) ;
		dest.writeString( String.valueOf( m_bVueMagicMode) ) ;
		dest.writeString( String.valueOf( m_bExitWebForVueMagic) ) ;
		dest.writeString( String.valueOf( m_bSetPassword) ) ;
	}

	@Override
	public int describeContents()
	{
		// No file descriptors are written, so no special content flags apply.
		return 0 ;
	}

	/**
	 * Required by Parcelable. createFromParcel delegates to the private Parcel constructor, and
	 * newArray only allocates an empty array of the requested size.
	 */
	public static final Parcelable.Creator<ProjectorStatus> CREATOR = new Parcelable.Creator<ProjectorStatus>() {
		@Override
		public ProjectorStatus createFromParcel(Parcel source)
		{
			return new ProjectorStatus( source ) ;
		}

		@Override
		public ProjectorStatus[] newArray( int size )
		{
			return new ProjectorStatus[ size ] ;
		}
	};

}
