/*
 * Builds a simple projector remote-control view and turns taps on it into commands. The
 * constructor inflates the layout and takes the projector from ServiceController. getRemoconView
 * then finds each button, fills the input list according to the signage setting and attaches the
 * listeners, so it must run before any tap can arrive. Button taps and list taps each map to a
 * control code, build a WMLiveActivity.clMisCommand aimed at the projector's IP address, execute
 * it and clear the shared m_clMisCmd field.
 */
package com.zennolor.avc.pj.app;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.zennolor.avc.pj.ProjectorStatus;
import com.zennolor.avc.pj.R;
import com.zennolor.avc.pj.ServiceController;

public class EasyRemocon implements View.OnClickListener {

    // PopUpダイアログID
    static final int PASSWORD_DIALOG = 0;                   // パスワードダイアログ
    static final int EASY_REMOCON_DIALOG = 1;               // リモコンダイアログ

    /**
     * Control codes passed as the second argument of clMisCommand; each button or list entry
     * selects one.
     */
    private static final int CONTROL_POWER = 1;
    private static final int CONTROL_COMPUTER = 2;
    private static final int CONTROL_HDMI = 3;
    private static final int CONTROL_VIDEO = 3;
    private static final int CONTROL_MENU = 5;
    private static final int CONTROL_BACK = 6;
    private static final int CONTROL_UPPER = 7;
    private static final int CONTROL_DOWN = 8;
    private static final int CONTROL_LEFT = 9;
    private static final int CONTROL_RIGHT = 10;
    private static final int CONTROL_ENTER = 11;
    private static final int CONTROL_NETWORK = 22;
    private static final int CONTROL_PANASONIC_APP = 24;
    private static final int CONTROL_SIGNAGE = 27;

    /**
     * These are list positions, not codes: each must match the index of its label in the array
     * built by getRemoconView, where index 0 is a heading that no case handles. Values repeat
     * between the two lists (MODE_SIGNAGE and MODE_NETWORK are both 1) because each switch only
     * sees one list.
     */
    private static final int MODE_SIGNAGE = 1;
    private static final int MODE_LIGHTING = 2;
    private static final int MODE_NETWORK = 1;
    private static final int MODE_VIDEO = 3;
    private static final int MODE_PANASONIC_APPLIVCATION = 3;
    private static final int MODE_COMPUTER = 2;
    private static final int MODE_HDMI = 4;
    private static final int CONTROL_USBMEMORYVIEWER = 26;
    private static final int CONTROL_MIRACAST = 25;

    /**
     * Holds a command only between its creation and execute in a handler, then is set back to
     * null, so a tap that matches nothing finds it null and sends nothing.
     */
    private WMLiveActivity.clMisCommand m_clMisCmd = null;  // clMisCommand

    /**
     * Inflated once in the constructor; getRemoconView configures and returns this same instance
     * each time it is called.
     */
    public View m_remoconAlertView = null;                  // リモコンダイアログのビュー

    private Context m_context = null;                       // アクティビティコンテキスト
    /**
     * Supplies the signage setting and the target IP address for every command.
     */
    private ProjectorStatus m_pjStatus = null;              // ProjectorStatus

    private ListView m_listView;
    private Button m_powerButton;
    private ImageButton m_upperButton;
    private ImageButton m_downButton;
    private ImageButton m_enterButton;
    private ImageButton m_leftButton;
    private ImageButton m_rightButton;
    private Button m_menuButton;
    private Button m_backButton;


    /**
     * Remocon Dialog 準備
     * @param context アクティビティコンテキスト
     * @param pjStatus 未使用（ServiceControllerから取得する）
     */
    public EasyRemocon(Context context, ProjectorStatus pjStatus) {
        m_context = context;
        // The reference is taken once here and kept for all later commands.
        m_pjStatus = ServiceController.getInstance().getAccessProjector();

        // レイアウト情報読み込み
        m_remoconAlertView = LayoutInflater.from(context).inflate(R.layout.easy_remocon, null);
    }

    /**
     * リモコンビューの各部品を設定して返す
     * @return リモコンビュー
     */
    public View getRemoconView() {
        // Label array whose indices are the positions the item-click handler switches on.
        String[] selectValue;

        // Signage list: 0 heading, 1 signage, 2 lighting, 3 application, 4 HDMI. Other list: 0
        // heading, 1 network, 2 computer, 3 video.
        if (m_pjStatus.getSignageSetting()) {
            // Signageの時
            selectValue = new String[]{m_context.getString(R.string.input_changeing),
                    m_context.getString(R.string.signage),
                    m_context.getString(R.string.lighting),
                    m_context.getString(R.string.panasonic_application),
                    m_context.getString(R.string.hdmi)};
        } else {
            // Signageの以外
            selectValue = new String[]{m_context.getString(R.string.input_changeing), m_context.getString(R.string.network),
                    m_context.getString(R.string.computer),
                    m_context.getString(R.string.video)};
        }


        // リストビューを取得
        m_listView = (ListView) m_remoconAlertView.findViewById(R.id.inputModeListView);
        // ボタン
        m_powerButton = (Button) m_remoconAlertView.findViewById(R.id.powerButton);
        // Every button shares this object as its listener, and onClick tells the buttons apart by
        // reference.
        m_powerButton.setText(R.string.power);
        m_powerButton.setOnClickListener(this);
        m_upperButton = (ImageButton) m_remoconAlertView.findViewById(R.id.easy_upperButton);
        m_upperButton.setOnClickListener(this);
        m_downButton = (ImageButton) m_remoconAlertView.findViewById(R.id.easy_downButton);
        m_downButton.setOnClickListener(this);
        m_enterButton = (ImageButton) m_remoconAlertView.findViewById(R.id.easy_enterButton);
        m_enterButton.setOnClickListener(this);
        m_leftButton = (ImageButton) m_remoconAlertView.findViewById(R.id.easy_leftButton);
        m_leftButton.setOnClickListener(this);
        m_rightButton = (ImageButton) m_remoconAlertView.findViewById(R.id.easy_rightButton);
        m_rightButton.setOnClickListener(this);
        m_menuButton = (Button) m_remoconAlertView.findViewById(R.id.easy_menuButton);
        m_menuButton.setText(R.string.button_name06);
        m_menuButton.setOnClickListener(this);
        m_backButton = (Button) m_remoconAlertView.findViewById(R.id.easy_backButton);
        m_backButton.setText(R.string.content_back);
        m_backButton.setOnClickListener(this);

        // ArrayAdapter
        final ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(m_context, android.R.layout.simple_list_item_1, selectValue);

        // リストビューにアダプターを登録
        m_listView.setAdapter(adapter);

        // リストビューのアイテムがクリックされた時に呼び出されるコールバックリスナーを登録
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Maps the tapped position to a control code; position 0 and the lighting row build no
            // command.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // クリックされたアイテムを取得します
                ListView listView = (ListView) parent;
                String item = (String) listView.getItemAtPosition(position);
                Log.v("test", String.format("onItemClick: %s", item));
                String text = String.format("%s", item);
                // The setting is read again at click time, so it must still match the one used to
                // build the labels for a position to pick the intended input.
                if (m_pjStatus.getSignageSetting()) {
                    switch (position) {
                        case MODE_SIGNAGE:
                            // Example: in signage mode, a tap on the second row (position 1)
                            // matches MODE_SIGNAGE and sends CONTROL_SIGNAGE, code 27.
                            m_clMisCmd = new WMLiveActivity.clMisCommand(-1, CONTROL_SIGNAGE, -1, -1, m_pjStatus.getPjIpAddr());
                            break;
                        // The lighting row builds no command, so nothing is sent.
                        case MODE_LIGHTING:
                            // 照明
                            break;
                        case MODE_PANASONIC_APPLIVCATION:
                            m_clMisCmd = new WMLiveActivity.clMisCommand(-1, CONTROL_PANASONIC_APP, -1, -1, m_pjStatus.getPjIpAddr());
                            break;
                        case MODE_HDMI:
                            m_clMisCmd = new WMLiveActivity.clMisCommand(-1, CONTROL_HDMI, -1, -1, m_pjStatus.getPjIpAddr());
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (position) {
                        case MODE_NETWORK:
                            m_clMisCmd = new WMLiveActivity.clMisCommand(-1, CONTROL_NETWORK, -1, -1, m_pjStatus.getPjIpAddr());
                            break;
                        // Example: outside signage mode, the third row (position 2) matches
                        // MODE_COMPUTER and sends CONTROL_COMPUTER, code 2.
                        case MODE_COMPUTER:
                            m_clMisCmd = new WMLiveActivity.clMisCommand(-1, CONTROL_COMPUTER, -1, -1, m_pjStatus.getPjIpAddr());
                            break;
                        case MODE_VIDEO:
                            m_clMisCmd = new WMLiveActivity.clMisCommand(-1, CONTROL_VIDEO, -1, -1, m_pjStatus.getPjIpAddr());
                            break;
                        default:
                            break;
                    }
                }

                // Runs the command built above and clears the field, so a later tap cannot reuse
                // it.
                if (m_clMisCmd != null) {
                    m_clMisCmd.execute();
                    m_clMisCmd = null;
                }
            }
        });

        return m_remoconAlertView;
    }

    /**
     * Compares the clicked view by reference with the buttons stored by getRemoconView; a view
     * that matches none leaves m_clMisCmd null and nothing is executed.
     */
    @Override
    public void onClick(View v) {
        if (v == m_powerButton) {
            m_clMisCmd = new WMLiveActivity.clMisCommand(-1, CONTROL_POWER, -1, -1, m_pjStatus.getPjIpAddr());
        } else if (v == m_upperButton) {
            m_clMisCmd = new WMLiveActivity.clMisCommand(-1, CONTROL_UPPER, -1, -1, m_pjStatus.getPjIpAddr());
        } else if (v == m_downButton) {
            m_clMisCmd = new WMLiveActivity.clMisCommand(-1, CONTROL_DOWN, -1, -1, m_pjStatus.getPjIpAddr());
        } else if (v == m_enterButton) {
            m_clMisCmd = new WMLiveActivity.clMisCommand(-1, CONTROL_ENTER, -1, -1, m_pjStatus.getPjIpAddr());
        } else if (v == m_leftButton) {
            m_clMisCmd = new WMLiveActivity.clMisCommand(-1, CONTROL_LEFT, -1, -1, m_pjStatus.getPjIpAddr());
        } else if (v == m_rightButton) {
            m_clMisCmd = new WMLiveActivity.clMisCommand(-1, CONTROL_RIGHT, -1, -1, m_pjStatus.getPjIpAddr());
        } else if (v == m_menuButton) {
            m_clMisCmd = new WMLiveActivity.clMisCommand(-1, CONTROL_MENU, -1, -1, m_pjStatus.getPjIpAddr());
        } else if (v == m_backButton) {
            m_clMisCmd = new WMLiveActivity.clMisCommand(-1, CONTROL_BACK, -1, -1, m_pjStatus.getPjIpAddr());
        }

        if (m_clMisCmd != null) {
            m_clMisCmd.execute();
            m_clMisCmd = null;
        }
    }
}
