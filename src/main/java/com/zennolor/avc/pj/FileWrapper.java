package com.zennolor.avc.pj;

import java.io.File;

/**
 * Androidのファイル一覧並べ替え.
 */
class FileWrapper implements Comparable{
    private File		file;

    /**
     * コンストラクタ.
     *
     * @param[in] f ファイル情報
     */
    public FileWrapper(File f){
        this.file = f;
    }

    /**
     * Javaのコレクションフレームワークの順序対象クラスを
     * インタフェースを利用して、対象クラス間を比較して順序付を実現する.
     * ソート時に比較する為に使用される.
     * Compare this object with the specified object for order.
     *
     * @param[in]	o 比較するファイル情報.
     * @return		比較結果
     */
    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException when o is not a FileWrapper.
        FileWrapper fw = (FileWrapper)o;

        // ファイル名比較
        if(this.file.getName().compareTo(fw.getFile().getName()) > 0){
            // ファイル名比較の結果が大きい場合
            return 1;
        }else if(this.file.getName().compareTo(fw.getFile().getName()) < 0){
            // ファイル名比較の結果が小さい場合
            return -1;
        }

        // Files with equal names compare as 0.
        return 0;
    }

    /**
     * ファイル情報取得.
     *
     * @return ファイル情報
     */
    public File getFile() {
        return this.file;
    }
}
