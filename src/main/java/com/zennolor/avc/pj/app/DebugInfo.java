/*
 * Exception used only as a marker: its stack trace, captured at construction, gives a "class |
 * method | line | " label for the spot where it was created.
 */
package com.zennolor.avc.pj.app;

public class DebugInfo extends Exception {

    public static final String TAG = "DEBUG_TEST";

    @Override
    public String toString() {
        return log();
    }

    /**
     * エラーが発生した箇所を見やすく表示する
     * @return "クラス名 | メソッド名 | 行番号 | " の形式の文字列
     */
    public String log() {
        String result = "";
        StackTraceElement[] ste = getStackTrace();

        // Returns an empty string when the runtime supplies no frames.
        if (ste != null && ste.length != 0) {
            result = ste[0].getClassName() + " | "
                    + ste[0].getMethodName() + " | "
                    + ste[0].getLineNumber() + " | ";
        }
        return result;
    }
}
