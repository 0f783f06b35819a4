package com.zennolor.avc.pj.app;

// 一覧表示モード
enum FileInofViewMode {
    // ページ表示モード
    modePage,
    // フォルダ・ファイル名表示モード
    modeName,
}
