/*
 * Keeps one app-wide flag in the private preferences file INITSTATE under the key InitState, read
 * and written through a lazily created singleton. The flag reads as true until a value is stored.
 */
package com.zennolor.avc.pj.app;

import android.content.Context;
import android.content.SharedPreferences;

public class InitStateController {
    private static final boolean INITSTATE_INIT = true;
    private static final boolean INITSTATE_BOOTED = false;
    private static InitStateController  instance = null;

    private SharedPreferences   sharedPreferences = null;

    private InitStateController(Context cnt){
        sharedPreferences = cnt.getSharedPreferences("INITSTATE", Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's Context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static InitStateController getInstance(Context cnt){
        if(instance == null){
            instance = new InitStateController(cnt);
        }
        return instance;
    }

    // 起動状態取得
    public boolean getInitState(){
        return sharedPreferences.getBoolean("InitState", INITSTATE_INIT);
    }

    // 起動状態セット
    public void setInitState(boolean setState){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("InitState", setState);
        // commit writes synchronously before returning.
        editor.commit();
    }
}
