package com.zennolor.avc.pj;

import java.util.EventListener;

/**
 * 各機能から上位へのコールバックイベント
 */
public interface IServiceEvent extends EventListener {
	
	/**
	 * ライブ開始
	 *
	 * @param[in] isPjMode false:モパスから呼び出された場合、true:リモコンから呼び出された場合	trueの時のみ使う
	 */
	public void onLiveStart(boolean isPjMode);
	
	/**
	 * ライブ停止
	 *
	 * @param[in] isPjMode false:モパスから呼び出された場合、true:リモコンから呼び出された場合	trueの時のみ使う
	 */
	public void onLiveStop(boolean isPjMode);
	
	/**
	 * エラー発生
	 *
	 * @param[in]	int: エラー種別
	 * @param[in]	int: エラーコード
	 */
	public void onError(int errType, int errCode);
	
    /**
     * パスワード認証が必要.
     *
     */
    public void onPasswordRequired ();

    /**
     * パスワード認証が完了.
     *
     */
    public void onPasswordComplete ();
	
	/**
	 * 検索結果
	 *
	 * @param[in] プロジェクタ状態情報
	 */
	public void onSearchResult(ProjectorStatus projector);
	
	/**
	 * 接続チェック開始
	 *
	 * @param[in] プロジェクタ状態情報
	 */
	public void onConnectCheckStart(ProjectorStatus projector);
	
	/**
	 * 検索完了
	 *
	 */
	public void onSearchComplete();

    /**
     * リモコン開始
     *
     * @param[in] プロジェクタ状態情報
     */
    public void onRemoconStart(ProjectorStatus projector);

	/**
	 * Live解像度変更
	 *
	 * @param[in] no 0: 1024x768  1:1280x800  2:1280x720  3:1920x1080  4:640x480
	 */
	public void onChangeImageSize(int no);

	/**
	 * PJモード変更
	 *
	 * @param[in] mode 0: NORMAL 1:SIMPLE  2:IP CONNECTION  3:CONTROL  4:ADJUST
	 */
	public void onChangePjMode(int mode);

	/**
	 * Vue Magic LIVE開始
	 *
	 */
	public void onVueMagicLiveStart();

	/**
	 * Vue Magic LIVE停止
	 *
	 */
	public void onVueMagicLiveStop();

    /**
     * Vue Magic LIVE エラー発生
     *
     * @param[in]	int: エラー種別
     * @param[in]	int: エラーコード
     */
    public void onVueMagicError(int errType, int errCode);

    /**
     * Vue Magic LIVE パスワード認証が必要.
     *
     */
    public void onVueMagicPasswordRequired ();

	/**
	 * Vue Magic LIVE PJモード変更
	 *
	 * @param[in] mode 0: NORMAL 1:SIMPLE  2:IP CONNECTION  3:CONTROL  4:ADJUST
	 */
	public void onVueMagicChangePjMode(int mode);

	/**
	 * WEB設定開始
	 *
	 * @param[in] プロジェクタ状態情報
	 * @param[in] page 0: 未使用 1:NETWORK  2:SECURITY  3:BASIC
	 */
	public void onWebSettingStart(ProjectorStatus projector, int page);

	/**
	 * Unbind通知
	 *
	 */
	public void onUnbind();

    /**
     * パケット送信完了通知
     *
     */
    public void onSentData();
}
