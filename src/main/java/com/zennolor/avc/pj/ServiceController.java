/*
 * Keeps one process-wide binding to the remote projector service and exposes its operations as
 * plain method calls. startService binds through connector. When the binding arrives,
 * onServiceConnected stores the IWMServiceIF proxy in serviceIf, registers serviceCallBack with
 * the service and refreshes ActivityDisplay. Events the service pushes back through
 * serviceCallBack are passed to every IServiceEvent added with addListenter. The other methods
 * forward to serviceIf, and they differ in whether they check for a missing binding and whether
 * they swallow, log or rethrow RemoteException. stopService unbinds, clears serviceIf and, if
 * asked, also stops the service.
 */
package com.zennolor.avc.pj;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

public class ServiceController {

	/**
	 * Created on the first getInstance call and then kept for the life of the process; nothing
	 * here resets it.
	 */
	private static ServiceController instance = null;
	/**
	 * Set only in onServiceConnected and cleared on disconnect or after a successful unbind. The
	 * forwarding methods that do not check it for null need the binding to be live before they are
	 * called.
	 */
	private IWMServiceIF serviceIf = null;
	/**
	 * Holds listeners in registration order. addListenter keeps out equal duplicates, so each
	 * listener gets one call per event.
	 */
	private ArrayList<IServiceEvent> serviceEventListners = new ArrayList<IServiceEvent>();

	/**
	 * Builds the controller lazily on the first call; later calls return that same object.
	 */
	public static ServiceController getInstance() {
		if (instance == null) {
			instance = new ServiceController();
		}
		return instance;
	}

	private ServiceController() {
	}

	/**
	 * Adds the listener only if no equal one is already present, so registering the same listener
	 * twice has no effect. The log prints the new count, for example [1] after the first add.
	 */
	public void addListenter(IServiceEvent listener) {
		if (!serviceEventListners.contains(listener)) {
			serviceEventListners.add(listener);
			Log.d("ServiceController", "***********************Listener["+serviceEventListners.size()+"]");
		}
	}

	/**
	 * Removing a listener that was never added does nothing.
	 */
	public void removeListener(IServiceEvent listener) {
		if (serviceEventListners.contains(listener)) {
			serviceEventListners.remove(listener);
		}
	}

	/**
	 * Binder stub handed to the service in onServiceConnected; each method relays one service
	 * event to all listeners in list order. Each loop reads the count once before it starts, so a
	 * listener added during a relay is not called in that pass.
	 */
	IWMServiceCallback serviceCallBack = new IWMServiceCallback.Stub() {
		public boolean onPasswordRequired() throws RemoteException {
			int listenerNum = serviceEventListners.size();
			for (int i = 0; i < listenerNum; i++) {
				serviceEventListners.get(i).onPasswordRequired();
			}
			// Answers true to the service whatever the listeners do, even when the list is empty.
			return true;
		}

		public void onLiveStop(boolean isParentApp) throws RemoteException {
			int listenerNum = serviceEventListners.size();
			for (int i = 0; i < listenerNum; i++) {
				serviceEventListners.get(i).onLiveStop(isParentApp);
			}
		}

		public void onLiveStart(boolean isParentApp) throws RemoteException {
			int listenerNum = serviceEventListners.size();
			for (int i = 0; i < listenerNum; i++) {
				serviceEventListners.get(i).onLiveStart(isParentApp);
			}
		}

		public void onError(int type, int errcode) throws RemoteException {
			int listenerNum = serviceEventListners.size();
			for (int i = 0; i < listenerNum; i++) {
				serviceEventListners.get(i).onError(type, errcode);
			}
		}

		public void onSentData() throws RemoteException {
			int listenerNum = serviceEventListners.size();
			for (int i = 0; i < listenerNum; i++) {
				serviceEventListners.get(i).onSentData();
			}
		}

		public void onChangePjMode(int currentMode)
				throws RemoteException {
			int listenerNum = serviceEventListners.size();
			for (int i = 0; i < listenerNum; i++) {
				serviceEventListners.get(i).onChangePjMode(currentMode);
			}
		}

		public void onChangeImageSize(int currentImageSize)
				throws RemoteException {
			int listenerNum = serviceEventListners.size();
			for (int i = 0; i < listenerNum; i++) {
				serviceEventListners.get(i).onChangeImageSize(currentImageSize);
			}
		}

		public void onRemoconStart(ProjectorStatus pjStatus) throws RemoteException {
			int listenerNum = serviceEventListners.size();
			for (int i = 0; i < listenerNum; i++) {
				serviceEventListners.get(i).onRemoconStart(pjStatus);
			}
		}

		public void onConnectCheckStart(ProjectorStatus pjStatus) throws RemoteException {
			int listenerNum = serviceEventListners.size();
			for (int i = 0; i < listenerNum; i++) {
				serviceEventListners.get(i).onConnectCheckStart(pjStatus);
			}
		}

		// inttime is passed through to the listeners unchanged.
		public void onWebSettingStart(ProjectorStatus pjStatus, int inttime) throws RemoteException {
			int listenerNum = serviceEventListners.size();
			for (int i = 0; i < listenerNum; i++) {
				serviceEventListners.get(i).onWebSettingStart(pjStatus, inttime);
			}
		}

		public void onVueMagicLiveStart() throws RemoteException {
			int listenerNum = serviceEventListners.size();
			for (int i = 0; i < listenerNum; i++) {
				serviceEventListners.get(i).onVueMagicLiveStart();
			}
		}

		public void onVueMagicLiveStop() throws RemoteException {
			int listenerNum = serviceEventListners.size();
			for (int i = 0; i < listenerNum; i++) {
				serviceEventListners.get(i).onVueMagicLiveStop();
			}
		}

		public void onVueMagicError(int type, int errcode) throws RemoteException {
			int listenerNum = serviceEventListners.size();
			for (int i = 0; i < listenerNum; i++) {
				serviceEventListners.get(i).onVueMagicError(type, errcode);
			}
		}

		public void onVueMagicChangePjMode(int currentMode) throws RemoteException {
			int listenerNum = serviceEventListners.size();
			for (int i = 0; i < listenerNum; i++) {
				serviceEventListners.get(i).onVueMagicChangePjMode(currentMode);
			}
		}

		// Like onPasswordRequired, this answers true to the service unconditionally.
		public boolean onVueMagicPasswordRequired() throws RemoteException {
			int listenerNum = serviceEventListners.size();
			for (int i = 0; i < listenerNum; i++) {
				serviceEventListners.get(i).onVueMagicPasswordRequired();
			}
			return true;
		}
	};

	/**
	 * Receives the binding result for startService and the disconnect notice; stopService unbinds
	 * this same object.
	 */
	private ServiceConnection connector = new ServiceConnection() {

		// Called when the service process goes away. Clearing serviceIf makes isReferServiceIf
		// return false and sends the null-checked methods to their fallbacks.
		public void onServiceDisconnected(ComponentName name) {
			serviceIf = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			// asInterface wraps the raw binder in a callable proxy, or returns the local object
			// when the service runs in this process.
			serviceIf = IWMServiceIF.Stub.asInterface(service);
			Log.d("ServiceController",
					"********************************Connected");
			// Registration needs serviceIf to be set first. If it fails, calls to the service
			// still work, but no events reach the listeners.
			try {
				serviceIf.register(serviceCallBack);

			} catch (RemoteException e) {
				e.printStackTrace();
			}

			// Runs after the registration attempt, whether or not it succeeded.
			ActivityDisplay.getInstance().setActivityDisplay();

		}
	};


	/**
	 * The intent uses the AIDL interface name as its action and is limited to this package by
	 * setPackage, which Android requires for bindService from Android 5 onward.
	 */
	public boolean startService(Context context) {

		Intent intent = new Intent(IWMServiceIF.class.getName());
		intent.setPackage("com.zennolor.avc.pj");

		// Before Android 8 the service is also started, so it keeps running after the last unbind
		// until stopService. From Android 8 on only the binding is made, because starting a
		// service from the background can be refused there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			context.startService(intent);
		}
        // Returns whether the bind request was accepted. serviceIf is filled in later by
        // onServiceConnected, so it can still be null right after this returns.
        return context.bindService(intent, connector, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds and, when stopService is true, also stops the started service with the same intent
	 * that startService uses. Every path that does not throw returns true.
	 */
	public boolean stopService(Context context, boolean stopService) {

		try {
			context.unbindService(connector);
			serviceIf = null;
		} catch (IllegalArgumentException e) {
			if (stopService) {
                Intent intent = new Intent(IWMServiceIF.class.getName());
				intent.setPackage("com.zennolor.avc.pj");
				context.stopService(intent);
			}
			return true;
		} catch (Throwable th) {
			if (stopService) {
                Intent intent = new Intent(IWMServiceIF.class.getName());
				intent.setPackage("com.zennolor.avc.pj");
				context.stopService(intent);
			}
			throw th;
		}
		// Reached only after a successful unbind, with serviceIf already cleared.
		if (stopService) {
			Intent intent = new Intent(IWMServiceIF.class.getName());			
			intent.setPackage("com.zennolor.avc.pj");
			context.stopService(intent);
		} else {
			return true;
		}
		return true;
	}

	/**
	 * True only between onServiceConnected and either onServiceDisconnected or an unbind.
	 */
	public boolean isReferServiceIf() {
		if (serviceIf == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Has no null check, so the binding must be live. RemoteException is dropped without logging.
	 */
	public void liveStart(String ip, String wmid, boolean isVue) {
		try {
			serviceIf.liveStart(ip, wmid, isVue);
		} catch (RemoteException e) {
			return;
		}
	}

	/**
	 * Same handling as liveStart: no null check, and RemoteException is dropped silently.
	 */
	public void liveStartRecPj(String ip, String wmid, boolean isVue) {
		try {
			serviceIf.liveStartRecPj(ip, wmid, isVue);
		} catch (RemoteException e) {
			return;
		}
	}

	/**
	 * Does nothing when unbound; a remote failure is only logged.
	 */
	public void liveStop(String wmid) {
		try {
			if (serviceIf != null) {
				serviceIf.liveStop(wmid);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Has no null check, so the binding must be live.
	 */
	public void livePause(String wmid) {
		try {
			serviceIf.livePause(wmid);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike most wrappers, captureStart and captureStop have no null check and pass
	 * RemoteException to the caller.
	 */
	public void captureStart(String filePass) throws RemoteException {
		serviceIf.startCapture(filePass);
	}

	public void captureStop(String callName) throws RemoteException {
		serviceIf.stopCapture(callName);
	}

	public void pjInitCancel() {
		try {
			serviceIf.pjInitCancel();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns -1 when the remote call fails. serviceIf is not checked here.
	 */
	public int getPjMode() {
		int pjMode = -1;
		try {
			pjMode = serviceIf.getPjMode();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return pjMode;
	}

	/**
	 * Returns -1 both when unbound and when the remote call fails, so -1 alone does not show which
	 * case occurred.
	 */
	public int getPjScreenImageSize() {
		if (serviceIf == null) {
			return -1;
		}

		int pjImageSize = -1;
		try {
			pjImageSize = serviceIf.getPjScreenImageSize();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return pjImageSize;
	}

	/**
	 * Returns -1 on remote failure; there is no null check.
	 */
	public int getOnePjMode(String pjName) {
		int oneMode = -1;
		try {
			oneMode = serviceIf.getOnePjMode(pjName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return oneMode;
	}

	/**
	 * This method and the one-projector status, search-status and style-change calls below have no
	 * null check and pass RemoteException to the caller.
	 */
	public void pjOneSearch(String forSsid) throws RemoteException {
		serviceIf.pjOneSearch(forSsid);
	}

	public ProjectorStatus getProjectorOneStatus() throws RemoteException {

		return serviceIf.getProjectorOneStatus();
	}

	public boolean getOneSearchStatus() throws RemoteException {
		return serviceIf.getOneSearchStatus();
	}

	public void setStyleChange(int cmdId, int preProjectorNum,
			int projectorNum, int useSsid,String settingSsid) throws RemoteException {
		serviceIf.setStyleChange(cmdId, preProjectorNum, projectorNum, useSsid,settingSsid);
	}

	public boolean getStyleChangeStatus() throws RemoteException {
		return serviceIf.getStyleChangeStatus();
	}
	public void cancelStyleChange() throws RemoteException {
		serviceIf.cancelStyleChange();
	}

	/**
	 * Passes RemoteException to the caller. send610Command makes this same remote call with a null
	 * check and swallows the exception.
	 */
	public void setEnlargeReduceChange() throws RemoteException {
		serviceIf.setEnlargeReduceChange();
	}
	public int getEnlargeReduceChange() throws RemoteException {
		return serviceIf.getEnlargeReduceChange();
	}

	/**
	 * Returns false without a remote call when unbound; a RemoteException from a live binding
	 * reaches the caller.
	 */
	public boolean getIsLive() throws RemoteException {
		if (serviceIf != null) {
			return serviceIf.getIsLive();
		} else {
			return false;

		}

	}

	/**
	 * The three bmpSend overloads call different remote methods: a Bitmap goes to bmpSend, the
	 * sized form to bmpSendWithSize and a byte array to bmpSendByte. None checks for null, and
	 * each only logs a failure.
	 */
	public void bmpSend(Bitmap bitmap) {
		try {
			serviceIf.bmpSend(bitmap);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void bmpSend(String callName, Bitmap bitmap, int widthScreen, int heightScreen, int posX, int posY, boolean scaleFit) {
		try {
			serviceIf.bmpSendWithSize(callName, bitmap, widthScreen, heightScreen, posX, posY, scaleFit);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Skipped silently when unbound.
	 */
	public void bmpWaitSend(boolean isWhite) {
		if (serviceIf != null) {
			try {
				serviceIf.bmpWaitSend(isWhite);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Passes the JPEG bytes and options unchanged; there is no null check.
	 */
	public void jpgSend(byte[] jpgImage, int position, int displayTime, boolean isXgaToWxga) {
		try {
			serviceIf.jpgSend(jpgImage, position, displayTime, isXgaToWxga);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void pjSearch(boolean isUpdate) {
		try {
			serviceIf.pjSearch(isUpdate);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when unbound or when the remote call fails.
	 */
	public ProjectorStatus getConnectedProjector() {
		ProjectorStatus proStat = null;
		if (serviceIf != null) {
			try {
				proStat = serviceIf.getConnectedProjector();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return proStat;
	}

	public void pjSearchCancel() {
		if (serviceIf != null) {
			try {
				serviceIf.pjSearchCancel();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns false when the remote call fails; there is no null check.
	 */
	public boolean getSearchStatus() {
		boolean isSearch = false;
		try {
			isSearch = serviceIf.getSearchStatus();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return isSearch;
	}

	public void appExit() {
		try {
			serviceIf.appExit();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Casts the remote result to ArrayList, and returns null when the call fails.
	 */
	public ArrayList<ProjectorStatus> getProjcetorStatus() {
		ArrayList<ProjectorStatus> pjstatus = null;
		try {
			pjstatus = (ArrayList<ProjectorStatus>) serviceIf
					.getProjectorStatus();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return pjstatus;
	}
	
	public void bmpSend(byte[] array) {
		try {
			serviceIf.bmpSendByte(array);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void sendPassword(String password) {
		try {
			serviceIf.sendPassword(password);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public boolean getMenuOneShotSc() {
		boolean isOneShot = false;
		try {
			isOneShot = serviceIf.getMenuOneShotSc();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return isOneShot;
	}

	public void setMenuOneShotSc(boolean oneshot) {
		try {
			serviceIf.setMenuOneShotSc(oneshot);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The settings getters fall back to fixed defaults when the remote call fails: "10" here, then
	 * "SEARCH", "TOP", "LOOP", "5" and "XGA" in the getters below. Only getMenuWideSc also returns
	 * its default when unbound; the rest have no null check.
	 */
	public String getMenuTimeOutSc() {
		String timeout = "10";
		try {
			timeout = serviceIf.getMenuTimeOutSc();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return timeout;
	}

	public void setMenuTimeOutSc(String timeout) {
		try {
			serviceIf.setMenuTimeOutSc(timeout);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public String getMenuConnectSetSc() {
		String setting = "SEARCH";
		try {
			setting = serviceIf.getMenuConnectSetSc();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return setting;
	}

	public void setMenuConnectSetSc(String setting) {
		try {
			serviceIf.setMenuConnectSetSc(setting);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public String getMenuSsStartSc() {
		String setting = "TOP";
		try {
			setting = serviceIf.getMenuSsStartSc();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return setting;
	}

	public void setMenuSsStartSc(String setting) {
		try {
			serviceIf.setMenuSsStartSc(setting);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public String getMenuSsLoopSc() {
		String setting = "LOOP";
		try {
			setting = serviceIf.getMenuSsLoopSc();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return setting;
	}

	public void setMenuSsLoopSc(String setting) {
		try {
			serviceIf.setMenuSsLoopSc(setting);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public String getMenuSsIntervalSc() {
		String setting = "5";
		try {
			setting = serviceIf.getMenuSsIntervalSc();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return setting;
	}

	public void setMenuSsIntervalSc(String setting) {
		try {
			serviceIf.setMenuSsIntervalSc(setting);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The only settings getter that checks for a missing binding; it returns "XGA" when unbound.
	 */
	public String getMenuWideSc() {
		String setting = "XGA";
		if (serviceIf != null) {
			try {
				setting = serviceIf.getMenuWideSc();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return setting;
	}

	public void setMenuWideSc(String setting) {
		try {
			serviceIf.setMenuWideSc(setting);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void setDeviceViewSize(int width, int height) {
		try {
			serviceIf.setDeviceViewSize(width, height);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * remoconStart, connectCheckStart, webSettingStart and send607Command do nothing when unbound
	 * and drop RemoteException without logging.
	 */
	public void remoconStart(String boottype, String selectssid, boolean radioButton){
		if (serviceIf != null) {
			try {
				serviceIf.remoconStart(boottype, selectssid, radioButton);
			} catch (RemoteException e) {
				return;
			}
		}
	}

	public void connectCheckStart(String boottype, String selectssid, boolean radioButton){
		if (serviceIf != null) {
			try {
				serviceIf.connectCheckStart(boottype, selectssid, radioButton);
			} catch (RemoteException e) {
				return;
			}
		}
	}

	public void webSettingStart(String boottype, String selectssid, int inttime, boolean radioButton){
		if (serviceIf != null) {
			try {
				serviceIf.webSettingStart(boottype, selectssid, inttime, radioButton);
			} catch (RemoteException e) {
				return;
			}
		}
	}

	public void send607Command(String selectssid){
		if (serviceIf != null) {
			try {
				serviceIf.send607Command(selectssid);
			} catch (RemoteException e) {
				return;
			}
		}
	}

	/**
	 * Makes the same remote call as setEnlargeReduceChange, but does nothing when unbound and
	 * swallows RemoteException.
	 */
	public void send610Command(){
		if (serviceIf != null) {
			try {
				serviceIf.setEnlargeReduceChange();
			} catch (RemoteException e) {
				return;
			}
		}
	}

	/**
	 * Returns the remote getEnlargeReduceChange value, or -3 when unbound or when the call fails.
	 */
	public int checkSend610Command(){
		if (serviceIf != null) {
			try {
				return serviceIf.getEnlargeReduceChange();
			} catch (RemoteException e) {
				return -3;
			}
		}

		return -3;
	}

	public ProjectorStatus getAccessProjector() {
		ProjectorStatus proStat = null;
		if (serviceIf != null) {
			try {
				proStat = serviceIf.getAccessProjector();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return proStat;
	}

	/**
	 * Does nothing when unbound; RemoteException is dropped without logging.
	 */
	public void setIPSearchRegister(int position,String pjname,String idname,String ip) {
		if (serviceIf != null) {
			try {
				serviceIf.setIPSearchRegister(position, pjname, idname, ip);
			} catch (RemoteException e) {
				return;
			}
		}
	}

	/**
	 * Returns -1 when unbound or when the remote call fails.
	 */
	public  int getIPSearchRegisterPosition() {
		if (serviceIf != null) {
			try {
				return serviceIf.getIPSearchRegisterPosition();
			} catch (RemoteException e) {
				return -1;
			}
		}
		return -1;
	}

	public void  clearIPSearchRegister() {
		if (serviceIf != null) {
			try {
				serviceIf.clearIPSearchRegister();
			} catch (RemoteException e) {
				return;
			}
		}
	}

	/**
	 * Returns false when unbound or when the remote call fails, the same value as a negative
	 * answer from the service.
	 */
	public boolean checkIPSearchRegister(int position,String pjname,String idname,String ip) {
		if (serviceIf != null) {
			try {
				return serviceIf.checkIPSearchRegister(position, pjname, idname, ip);
			} catch (RemoteException e) {
				return false;
			}
		}
		return false;
	}

	public void pointerSending(boolean sending) {
		if (serviceIf != null) {
			try {
				serviceIf.pointerSending(sending);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void setActivityDisplay(boolean displayIntent) {
		if (serviceIf != null) {
			try {
				serviceIf.setActivityDisplay(displayIntent);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void setVueMagicPosition(int position) {
		if (serviceIf != null) {
			try {
				serviceIf.setVueMagicPosition(position);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns false when unbound or after a logged remote failure.
	 */
	public boolean checkVueMagicPosition() {
		if (serviceIf != null) {
			try {
				return serviceIf.checkVueMagicPosition();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public void setVueMagicPassWord(String password) {
		if (serviceIf != null) {
			try {
				serviceIf.setVueMagicPassWord(password);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when unbound or after a logged remote failure.
	 */
	public String getVueMagicPassWord() {
		if (serviceIf != null) {
			try {
				return serviceIf.getVueMagicPassWord();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public void VueMagicConnection(String ip, String selectSsid) {
		if (serviceIf != null) {
			try {
				serviceIf.VueMagicConnection(ip, selectSsid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void VueMagicLiveStart() {
		if (serviceIf != null) {
			try {
				serviceIf.VueMagicLiveStart();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Makes the same remote liveStop call as liveStop, passing ssid where liveStop passes wmid.
	 */
	public void VueMagicLiveStop(String ssid) {
		if (serviceIf != null) {
			try {
				serviceIf.liveStop(ssid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}


}
