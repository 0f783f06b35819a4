/*
 * Drives a projector session through three helpers: SearchForVueMagic finds a projector,
 * ConnectionServerForVueMagic builds the connection, and ConnectionForVueMagic carries the live
 * link. The usual order is search, ConnectionForVueMagic, polling getStatusConnectionForVueMagic,
 * then getConnectOperation to obtain the live link. Only then do image sending, position changes
 * and disconnecting act; they silently do nothing while m_clLiveProjector is null. The password
 * and the display position are kept here and handed to each new connection.
 */
package com.zennolor.avc.pj.vuemagic;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.zennolor.avc.pj.ProjectorStatus;
import com.zennolor.avc.pj.ProjectorStatusListOperation;
import com.zennolor.avc.pj.WMService;

/**
 * Vue&Magicの操作する
 *
 */
public class VueMagicOperation {

	private final static String TAG = "VueMagicOperation";

	private int m_iVueMagicServer = -1;
	private boolean m_bConnectVueMagic = false;

    private SearchForVueMagic m_clVueMagicSearch = null;
    private ConnectionServerForVueMagic m_clVueMagicServer = null;
    private ConnectionForVueMagic m_clLiveProjector = null;
    private ProjectorStatus m_clPjStatus = null;
    private int m_iViewTypeAndPosition = 1;
    private String m_sPassword = "";
    private WMService m_clWmSerivce = null;
	    
    /**
     *	コンストラクタ
     * @param clWmService
     */
    public VueMagicOperation(WMService clWmService){

    	m_clWmSerivce = clWmService;
    	
    }
    
    /**
     * An empty password is reported as null.
     */
    public String getVueMagicPassWord(){
        if( 0 == m_sPassword.length() ){
            return null;
        }
        else{
            return m_sPassword;
        }
    }
    /**
     * VueMagicの検索処理
     * @param sUnicastAddress パナソニックプロジェクタの IPアドレス
     * @return 検索したVueMagic(無ければ null)
     */
    public ProjectorStatus SearchForVueMagic(
    										ProjectorStatusListOperation clPjListOpt
    										, String sUnicastAddress
    										)
    {
    	// The search runs synchronously, so m_clVueMagicSearch is non-null only during doSearch;
    	// cancelling or checking has effect only from another thread in that span.
    	m_clVueMagicSearch = new SearchForVueMagic(clPjListOpt);
    	m_clPjStatus = m_clVueMagicSearch.doSearch(sUnicastAddress);
    	m_clVueMagicSearch.destructor();
    	m_clVueMagicSearch = null;
    	
    	return m_clPjStatus;
    }

    /**
     * VueMagicの検索キャンセル処理
     */
    public void SearchCancelForVueMagic(){
    	
    	if(m_clVueMagicSearch != null){
    		m_clVueMagicSearch.cancelSearch();
    	}
    	
    }
    /**
     *	VueMagicの検索中チェック処理
     */
    
    public boolean checkSearchForVueMagic(){
    	
    	boolean checkSearch = true;
    	
    	if(m_clVueMagicSearch == null){
    		checkSearch = false;
    	}
    	return checkSearch;
    }
    /**
     * VueMagicの表示位置情報を変更する
     */
    public void setLivePosition( int iType ){
    	
  		// Stored first so a later connection starts with this position even when nothing is live
  		// now.
  		m_iViewTypeAndPosition = iType;
  		
  		if(m_clLiveProjector != null){
  				m_clLiveProjector.requestChangePosition(iType);
  		}
    	
    }
    /**
     * VueMagicの表示位置情報を変更する処理のチェック
     */
    public boolean checkLivePosition(){
    	
    	// With no live link, there is no pending change, so it reports true.
    	boolean ret = true;
    	
    	if(m_clLiveProjector != null){
    		
			ret = m_clLiveProjector.checkRequestChangePosition();
			
		}
    	
    	return ret;
    	
    }
    /**
     * VueMagicのコネクションタイプを取得する
     */
    public int getConnectMode(){
    	
    	int iRet = 0;
    	
    	// Fetches the live link lazily from the server before asking for its mode; returns 0 when
    	// there is none.
    	if(m_clLiveProjector == null && m_clVueMagicServer != null){
    		getConnectOperation();
    	}
    	if(m_clLiveProjector != null){
    		iRet = m_clLiveProjector.getConnectionMode();
    	}
    	
    	return iRet;
    }
    /**
     * VueMagic パスワードセット
     */
    public void setPassWord(String sPass){
    	
    	m_sPassword = sPass;
    	
    }
    /**
     * VueMagicサーバーに接続する
     * @param stPjStatus 接続するプロジェクタ
     */
  
  public void ConnectionForVueMagic(ProjectorStatus stPjStatus, Rect clRect){
    	
        // Replaces the server with a fresh instance unless a search is running.
        createVueMagicServer();
        m_clVueMagicServer.connectionVueMagic(stPjStatus, m_sPassword, m_iViewTypeAndPosition, m_clWmSerivce, clRect);

    }
    /**
     * VueMagicの接続処理状態を取得する
     */
	public int getStatusConnectionForVueMagic(){
		
		// Needs a server from an earlier ConnectionForVueMagic call.
		return 	m_clVueMagicServer.getStatusConnectionForVueMagic();
	}

    /**
     * VueMagicとの接続情報が取得出きのるかチェックする
     */
    public boolean getConnectOperation(){
    	
    	// Overwrites the live link on each call, even with null, so a later null result drops the
    	// previous reference.
    	m_clLiveProjector = m_clVueMagicServer.getConnectionProjector();
    	
    	if(m_clLiveProjector != null){
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * VueMagicにBitMapを送信する
     */
  
  public void SendImageDataForVueMagic(Bitmap clBitmap){
	  
	  if(m_clLiveProjector != null){
		  m_clLiveProjector.requestImageSend(clBitmap);
	  }
	  
  }
  
  /**
   * VueMagicと切断する
   */
    
	public void SendDisconnectOperation(){
		
		if(m_clLiveProjector != null){
			// The stop request is sent before destructor releases the link;
			// DisconnectOperationWithoutMsg skips it. The server object is kept either way.
			m_clLiveProjector.requestStop();
			m_clLiveProjector.destructor();
			m_clLiveProjector = null;
		}
		
	}
	/**
	   * VueMagicと切断する　送信なし
	   */
	public void DisconnectOperationWithoutMsg(){
		
		if(m_clLiveProjector != null){
			m_clLiveProjector.destructor();
			m_clLiveProjector = null;
		}
		
	}
	// ----------------------------- private 関数群 -----------------------------//
    // VueMagicサーバー作成
    
    private void createVueMagicServer(){
        if(null == m_clVueMagicSearch){
    	    m_clVueMagicServer = new ConnectionServerForVueMagic();
        }
    }
    

} // クラス終了
