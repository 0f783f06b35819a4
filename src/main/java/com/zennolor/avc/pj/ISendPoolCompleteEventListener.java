package com.zennolor.avc.pj;

import java.util.EventListener;

/**
 * 送信情報空通知イベント
 */
public interface ISendPoolCompleteEventListener extends EventListener {
	
	/**
	 * 転送情報空通知
	 *
	 */
	public void onComplete();	
	
}
