/*
 * Guards a shared list of projector entries with a single ReentrantLock, so discovery results can
 * be added, cleared and looked up from different threads. createList must hand over the list
 * before add is used, because add appends to it directly. Entries whose projector name is already
 * present are filtered out through checkPjNameInPjList, and getPjStatus finds an entry by IP
 * address.
 */
package com.zennolor.avc.pj;

import android.util.Log;

import com.zennolor.avc.pj.app.DebugInfo;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

//-----------------------------------------------------------------------
// 概要				:プロジェクタリスト操作クラス
// 関数一覧	　　項目	?概要
// コンストラクタ	ProjectorStatusListOperation	コンストラクタ
// デストラクタ		destructor	デストラクタ
// public メソッド	createList	プロジェクタリストの生成
// add		プロジェクタリストへの追加
// clear	プロジェクタリストのクリア
// getPjStatus	プロジェクタ情報の取得
//------------------------------------------------------------------------
public class ProjectorStatusListOperation {
	/**
	 * Holds the caller's list itself, not a copy, so changes made here are visible to that caller
	 * and the other way round.
	 */
	private List<ProjectorStatus> m_clPjList;
	private Lock m_clLock;
	
	public ProjectorStatusListOperation(){
		//初期化処理
		m_clPjList = null;
		m_clLock = new ReentrantLock();
	}
	
	/**
	 * Drops the list under the lock, then discards the lock itself; after this no other method can
	 * be called, since each one locks first.
	 */
	public void destructor(){
		try{
			//ロック取得
			m_clLock.lock();
			m_clPjList = null;
			Log.d("ProjectorStatusListOperation", "destructor list == NULL");
		}finally{
			m_clLock.unlock();
		}
		m_clLock = null;
	}
	
	public void createList( List<ProjectorStatus> clPjList ){
		try{
			//ロック取得
			m_clLock.lock();
			if ( null == clPjList ) {
				Log.d("ProjectorStatusListOperation", "createList : null ");
			} else {
				Log.d("ProjectorStatusListOperation", "createList : ! null");
			}
			m_clPjList = clPjList;
		}finally{
			m_clLock.unlock();
		}
	}
	
	/**
	 * Returns true when an entry with the same projector name already exists and so was not added,
	 * and false after a successful append.
	 */
	public boolean add( ProjectorStatus clPjStatus ){
		boolean bRet;
		Log.d("DEBUG_TEST", new DebugInfo()+"start");
		try{
			//ロック取得
			m_clLock.lock();

			//重複チェック
			bRet = checkPjNameInPjList( clPjStatus );
			Log.d("DEBUG_TEST", new DebugInfo()+"show bRet:"+bRet);
			if ( false == bRet )
			{
				Log.d("ProjectorStatusListOperation", "Add Projector : " + clPjStatus.getPjName() + "  A:"+clPjStatus.getPjIpAddr());
				m_clPjList.add( clPjStatus );
			}
		}finally{
			//ロック解放
			m_clLock.unlock();
		}
		Log.d("DEBUG_TEST", new DebugInfo()+"end");
		return bRet;
	}
	
	
	/**
	 * Compares getPjName values with equals and returns false if no list has been set yet. It
	 * takes no lock of its own, so only the call from add runs under the lock.
	 */
	public boolean checkPjNameInPjList( ProjectorStatus clPjStatus ){
		boolean bRet = false;
		int iLoop;
		ProjectorStatus clPjStatusTemp = null;
		
		if( null == m_clPjList){
			//リスト作成前
		}else{
			for(iLoop = 0;m_clPjList.size() > iLoop; iLoop++ ){
				clPjStatusTemp = m_clPjList.get( iLoop );
				if( clPjStatusTemp.getPjName().equals(clPjStatus.getPjName())){
					bRet = true;
					break;
				}
			}
		}
		return bRet;
	}
	
	/**
	 * Empties the list in place, which also empties the list the caller handed to createList;
	 * returns false when no list was set.
	 */
	public boolean clear(){
		boolean bRet = false;
		try{
			//ロック取得
			m_clLock.lock();
			if ( null == m_clPjList ) {
				// nothing to do
			} else {
				Log.d("ProjectorStatusListOperation", "List clear");
				//リストクリア
				m_clPjList.clear();
				bRet = true;
			}
		}finally{
			//ロック解放
			m_clLock.unlock();
		}
		return bRet;
	}
	
	/**
	 * Scans every entry without stopping at a match, so when two entries share an IP address the
	 * later one is returned; returns null when none match.
	 */
	public ProjectorStatus getPjStatus( String sIpAddr ){
		ProjectorStatus clPjStatusTemp;
		ProjectorStatus clPjStatus = null;
		try{
			//ロック取得
			m_clLock.lock();
			for (int iLoop = 0; iLoop < m_clPjList.size(); iLoop++) {
				clPjStatusTemp = m_clPjList.get( iLoop );
				
				//IPアドレスが一致する場合はクラスを取得
				if ( true == clPjStatusTemp.getPjIpAddr().equals( sIpAddr ) ) {
					clPjStatus = clPjStatusTemp;
				}
			}
		}finally{
			//ロック開放
			m_clLock.unlock();
		}
		return clPjStatus;
	}
}
