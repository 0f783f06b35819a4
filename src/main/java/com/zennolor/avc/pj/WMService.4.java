package com.zennolor.avc.pj;

import android.app.Service;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.zennolor.avc.pj.app.DebugInfo;
import com.zennolor.avc.pj.vuemagic.VueMagicOperation;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

/**
 * Service that finds projectors in two passes: Wi-Fi scan results whose SSIDs follow a projector
 * pattern, then replies to a UDP broadcast on port 10000.
 */
public class WMService extends Service implements ISendPoolCompleteEventListener {

    private boolean isSearchComplete;
    private DatagramSocket udpSocket = null;
    private boolean isSearchCancel = false;
    private boolean isSsidScaned = false;
    private byte[] m_PassSeed = new byte[64];
    private ProjectorStatusListOperation m_clPjListOpt;
    private String m_IP;
    private VueMagicOperation m_clVuMgicOpt;
    private boolean m_isPeriodical = false;
    private long m_searchPjCount = 0;

    /**
     * bDebugRun false marks a periodical run: m_isPeriodical stays true until the search ends, and
     * UDP replies are not added to the list. The Wi-Fi lock is held from here to the end of the
     * method.
     */
    private void searchPj(boolean bDebugRun) {
        Log.d("DEBUG_TEST", new DebugInfo() + "start");
        android.net.wifi.WifiManager wifiMgr = (android.net.wifi.WifiManager) getApplicationContext().getSystemService(getApplicationContext().WIFI_SERVICE);
        WifiLockAcquire();
        if(bDebugRun == false){
            Log.d("DEBUG_TEST", new DebugInfo() + "one step");
            m_isPeriodical = true;
        }else{
            Log.d("DEBUG_TEST", new DebugInfo() + "one step");
            m_isPeriodical = false;
        }

		/* UDP */
        try {
            udpSocket = getUdpSocket();

            String ssid = "";
            byte[] recvBuf = new byte[130];
            String subNetMask = "255.255.255.0";
            int Scanprojectorcount = 0;

            try {
                if (true == wifiMgr.isWifiEnabled()) {
                    Log.d("DEBUG_TEST", new DebugInfo() + "startScan");
                    // Reset before startScan so a flag left from an earlier scan cannot end the
                    // wait below early.
                    isSsidScaned = false;
                    wifiMgr.startScan();
                    //------------------------------------------------------------------------------
                    for (int i=1; i<10; ++i) {
                        if (false == isSsidScaned) {
                            if (false == isSearchCancel) {
                                try {
                                    Thread.sleep(500);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    List<ScanResult> scanResults = wifiMgr.getScanResults();
                    Log.d("DEBUG_TEST", new DebugInfo() + "scan end, count: " + scanResults.size() + " results:" + new Gson().toJson(scanResults));
                    if (scanResults != null) {
                        int nSize = scanResults.size();
                        for (int i = 0; i < nSize; ++i)
                        {
                            boolean bpjSsid = false;
                            ssid = scanResults.get(i).SSID;
                            int show = scanResults.get(i).level;
                            Log.d("DEBUG_TEST", new DebugInfo() + "show ssid:" + ssid + " level:" + show);
                            // SSIDs shorter than 29 characters are skipped, so both patterns below
                            // can index fixed offsets without running off the end.
                            if (ssid.length() >= 29) {
                                Log.d("DEBUG_TEST", new DebugInfo() + "ssid length >= 29");
                                // In the PD2 pattern the fields sit at fixed offsets: 3-6 device
                                // id, 7-10 two hex octets, 11-12 category, 13-20 name, 25-26 hex
                                // flag byte.
                                if ((ssid.charAt(0) == 'P') && (ssid.charAt(1) == 'D') && (ssid.charAt(2) == '2')) {
                                    Log.d("DEBUG_TEST", new DebugInfo() + "S-Direct");
                                    String pjName = (new String(ssid.substring(13, 21)));
                                    String szDeviceId = "Proj" + ssid.substring(3, 7);
                                    // A non-hex character throws NumberFormatException here. The
                                    // outer catch then drops the rest of the scan results, but the
                                    // UDP search still runs.
                                    int iIp1 = Integer.parseInt(ssid.substring(7, 9), 16);
                                    int iIp2 = Integer.parseInt(ssid.substring(9, 11), 16);
                                    String szIP = String.valueOf(iIp1) +
                                            "." +
                                            String.valueOf(iIp2);

                                    // Example: characters "0A01" at offsets 7-10 give
                                    // 169.254.10.1.
                                    szIP = "169.254." + szIP;

                                    String pjModelName = new String(ssid.substring(13, 21));
                                    String applVersion = "0430";
                                    String projModelName = "F300NT";
                                    String szCategory = new String(ssid.substring(11, 13));
                                    // The flag byte is parsed three times. Example: "05" sets
                                    // signageSettingMode and conferenceMode but not handyMode.
                                    boolean signageSettingMode = (Integer.parseInt(ssid.substring(25, 27), 16) & 0x01) == 0x01;
                                    boolean handyMode = (Integer.parseInt(ssid.substring(25, 27), 16) & 0x02) == 0x02;
                                    boolean conferenceMode = (Integer.parseInt(ssid.substring(25, 27), 16) & 0x04) == 0x04;
                                    int network_id = 1;
                                    ProjectorStatus pjStatus = new ProjectorStatus(
                                            pjName,
                                            szDeviceId,
                                            szIP,
                                            pjModelName,
                                            applVersion,
                                            false,
                                            projModelName,
                                            network_id,
                                            ssid,
                                            signageSettingMode,
                                            szCategory,
                                            handyMode,
                                            show,
                                            conferenceMode
                                    );
                                    boolean bListEtry = m_clPjListOpt.add(pjStatus);
                                    Log.d("DEBUG_TEST", new DebugInfo() + "show pjstatus:" + new Gson().toJson(pjStatus));
                                    if (true == bListEtry) {
                                        ++Scanprojectorcount;
                                    }
                                    bpjSsid = true;
                                }

                                // Checked only when the SSID did not match the PD2 pattern.
                                if (false == bpjSsid) {
                                    //SIMPLEモード
                                    if ((ssid.charAt(0) == 'P') && (ssid.charAt(1) == 'r') && (ssid.charAt(2) == 'o') && (ssid.charAt(3) == 'j')) {
                                        Log.d("DEBUG_TEST", new DebugInfo() + "SIMPLEの時");

                                        byte[] szNetworkID = new byte[5];
                                        byte[] szCategory = new byte[2];
                                        byte[] szFeatureFlag = new byte[3];
                                        int iRet = 0;

                                        // m_PassSeed is one byte longer than the UTF-8 SSID, so a
                                        // zero byte always follows the copied bytes.
                                        byte[] bfSSID = ssid.getBytes("UTF-8");
                                        m_PassSeed = new byte[bfSSID.length + 1];
                                        for (int n = 0; n < bfSSID.length; ++n) {
                                            m_PassSeed[n] = bfSSID[n];
                                        }
                                        Log.d("DEBUG_TEST", new DebugInfo() +
                                                "show m_PassSeed:" + Arrays.toString(m_PassSeed) +
                                                " szNetworkID:" + Arrays.toString(szNetworkID) +
                                                " szCategory:" + Arrays.toString(szCategory) +
                                                " szFeatureFlag:" + Arrays.toString(szFeatureFlag));
                                        // checkSimpleSsid fills the three arrays from the seed.
                                        // Only a return of 1 produces an entry.
                                        iRet = checkSimpleSsid(m_PassSeed, szNetworkID, szCategory, szFeatureFlag);
                                        if (1 == iRet) {
                                            Log.d("DEBUG_TEST", new DebugInfo() + "checkSimpleSsid true");
                                            String deviceId = "Proj" + new String(szNetworkID, "US-ASCII");
                                            // Drops the last character of the network id from the
                                            // device id.
                                            deviceId = deviceId.substring(0, deviceId.length() - 1);

                                            String szDeviceId = new String(deviceId);
                                            String pjModelName = new String(szNetworkID, "US-ASCII");
                                            String applVersion = "0430";
                                            String projModelName = "F300NT";
                                            int iZiroCnt = 0;
                                            try {
                                                // Strips up to four leading '0' characters. At the
                                                // first non-zero lead it drops the last character
                                                // and stops. Example: "00123" becomes "0123", then
                                                // "123", then "12".
                                                for (int n = 0; n < 4; ++n) {
                                                    //網以下先頭の０を削除するとき
                                                    int nZeroIndex = pjModelName.indexOf("0");
                                                    // The -1 test adds nothing, because index 0 already
                                                    // excludes -1.
                                                    if (0 == nZeroIndex && -1 != nZeroIndex) {
                                                        nZeroIndex = nZeroIndex + 1;
                                                        pjModelName = pjModelName.substring(nZeroIndex, pjModelName.length());
                                                    } else {
                                                        //先頭が０でないとき
                                                        pjModelName = pjModelName.substring(0, pjModelName.length() - 1);
                                                        break;
                                                    }
                                                }
                                                int nNoZiro = Integer.parseInt(pjModelName);
                                                // Maps the number into 1..254. Example: 12 gives 13,
                                                // 254 gives 1. Any parse failure falls back to 256.
                                                iZiroCnt = (nNoZiro % 254) + 1;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                iZiroCnt = 256;
                                            }

                                            String szZiroCnt = String.valueOf(iZiroCnt);
                                            String szIP = String.valueOf(256) +
                                                    "." +
                                                    String.valueOf(szZiroCnt);
                                            String szNetIP = "192.168." + szIP;
                                            byte[] btCategory = new byte[1];
                                            byte[] btflag = new byte[2];

                                            // Only the first category byte and the first two
                                            // feature-flag bytes are used. The flags are read as
                                            // one hex number.
                                            btCategory[0] = szCategory[0];
                                            btflag[0] = szFeatureFlag[0];
                                            btflag[1] = szFeatureFlag[1];
                                            String category = new String(btCategory, "US-ASCII");
                                            int nFscoreVal = Integer.parseInt(new String(btflag, "US-ASCII"), 16);
                                            // The bit meanings differ from the PD2 pattern: here
                                            // bit 0 is hAilistingMode, bit 1 signage, bit 2
                                            // conference.
                                            boolean hAilistingMode = (nFscoreVal & 0x01) == 0x01;
                                            boolean signageSettingMode = (nFscoreVal & 0x02) == 0x02;
                                            boolean conferenceMode = (nFscoreVal & 0x04) == 0x04;
                                            ProjectorStatus pjStatus = new ProjectorStatus(
                                                    "SIMPLE",
                                                    szDeviceId,
                                                    szNetIP,
                                                    "",
                                                    applVersion,
                                                    false,
                                                    projModelName,
                                                    1,
                                                    ssid,
                                                    hAilistingMode,
                                                    category,
                                                    signageSettingMode,
                                                    szNetIP,
                                                    show,
                                                    conferenceMode
                                            );
                                            boolean bListEtry = m_clPjListOpt.add(pjStatus);
                                            Log.d("DEBUG_TEST", new DebugInfo() + "show pjstatus:" + new Gson().toJson(pjStatus));
                                            if (true == bListEtry) {
                                                ++Scanprojectorcount;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure in the scan pass ends the scan pass only. The UDP broadcast below
                // still runs.
                Log.d("DEBUG_TEST", new DebugInfo() + "Exception");
            }

            InetSocketAddress InetSocketAddress;
            try {
                //IPからBroadcastアドレスとSubnetMaskを取得
                String szBroadCastAddress = "";
                String bcAddress = "";
                String[] tmp = null;
                int bcPort = 10000;
                szBroadCastAddress = WMUtility.getBroadCastAddress(m_IP);
                // WMUtility.getBroadCastAddress is expected to return "address:mask". On null or
                // any other shape, bcAddress stays empty and subNetMask keeps 255.255.255.0.
                if ((szBroadCastAddress != null) && ((tmp = szBroadCastAddress.split(":")).length == 2)) {
                    bcAddress = tmp[0];
                    subNetMask = tmp[1];
                }
                Log.d("DEBUG_TEST", new DebugInfo() +
                        "show m_IP:" + m_IP +
                        " tmp:" + szBroadCastAddress);

                // BroadCastAddress
                InetSocketAddress = new InetSocketAddress(bcAddress, bcPort);

                //UniqueID付与
                String stUniqueId = createUniqueId(false);

                // The request is a fixed prefix followed by the unique id. getBytes() uses the
                // platform default charset, and the packet length is the encoded byte count.
                byte[] coName = ("600" + "TRANSPIC" + "0430" + stUniqueId).getBytes();

                int coport = coName.length;
                DatagramPacket dpRegist = new DatagramPacket(coName, coport, InetSocketAddress);

                // Reused for every reply. Only 130 bytes are read, and anything beyond that in a
                // datagram is lost.
                DatagramPacket auth = new DatagramPacket(recvBuf, 130);

                Log.d("DEBUG_TEST", new DebugInfo() +
                        "show bcAddress:" + bcAddress +
                        " stUniqueId:" + stUniqueId);
                // A failed send is only logged. The receive loop still runs until the timeout or a
                // cancel.
                try {
                    udpSocket.send(dpRegist);
                    Log.i("WMServic", "udpSocket.send() bcAddress= " + bcAddress);
                }
                catch (IOException e) {
                    Log.d("DEBUG_TEST", new DebugInfo() + "Exception");
                    e.printStackTrace();
                }

                // Base for the 2000 ms idle timeout in the loop below. It is renewed on each reply
                // from a matching device.
                long startTime = System.currentTimeMillis();
                try {
                    WifiInfo info = wifiMgr.getConnectionInfo();
                    info.getSSID();
                    // The result is only logged. getSSID may return the name wrapped in quotes,
                    // which is why offsets 0 and 1 are both tried.
                    String connectedSSID = info.getSSID();
                    if ((connectedSSID != null) && (connectedSSID.length() >= 29)) {
                        Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                        if (connectedSSID.subSequence(0, 3).equals("PD2") ||
                                connectedSSID.subSequence(1,4).equals("PD2") ||
                                connectedSSID.subSequence(0, 4).equals("Proj") ||
                                connectedSSID.subSequence(1,5).equals("Proj")) {
                            Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                        }
                    }
                } catch (Exception e) {
                    Log.d("DEBUG_TEST", new DebugInfo() + "Exception");
                    e.printStackTrace();
                }
                // 指定時間以上、あるいは指定回数以上Packetが登録されていないとき、いずれもBreak
                while (true) {
                    Log.d("DEBUG_TEST", new DebugInfo() + "udp while");
                    // receive() shrinks the packet length to the last datagram's size, so it is
                    // reset to the full 130 bytes before each receive.
                    auth.setLength(130);
                    try {
                        // Cancel is checked before blocking, so a cancel that arrives during a
                        // receive takes effect only after that receive returns.
                        if (true == isSearchCancel) {
                            Log.d("DEBUG_TEST", new DebugInfo() + "udp cancel");
                            break;
                        }
                        udpSocket.receive(auth);
                        byte[] buffer = new byte[130];
                        boolean CheckResult = false;
                        // Only replies whose first three bytes match this prefix are parsed.
                        // Anything else just checks the timeout and the cancel flag.
                        if (0x36 == auth.getData()[0] && 0x30 == auth.getData()[1] &&
                                (0x31 == auth.getData()[2] || 0x32 == auth.getData()[2] || 0x33 == auth.getData()[2])) {
                            Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                            System.arraycopy(auth.getData(), 0, buffer, 0, auth.getData().length);
                            // Any matching reply resets m_searchPjCount, even in a periodical run.
                            m_searchPjCount = 0;
                            if (bDebugRun) {
                                String ipAddr = auth.getAddress().getHostAddress();
                                Log.d("DEBUG_TEST", new DebugInfo() + "show m_IP:" + m_IP +
                                        " ipAddr:" + ipAddr +
                                        " subnetmask:" + subNetMask);

                                // Replies from another subnet are logged but not listed. They
                                // still renew startTime, which extends the search.
                                CheckResult = WMUtility.compSubnetAddress(m_IP, ipAddr, subNetMask);
                            } else {
                                Log.d("DEBUG_TEST", new DebugInfo() + "udp continue");
                                continue;
                            }

                            if (CheckResult) {
                                Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                                Log.d("WMService", "******************************[" + auth.getAddress().getHostAddress() + "]");
                                String ipAddr = auth.getAddress().getHostAddress();
                                String pjName = "";
                                String strPJName = "";
                                String strPJNickName = "";
                                if (0 < WMUtility.GetPJName(buffer).length()) {
                                    Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                                    strPJName = WMUtility.GetPJName(buffer);
                                    if (strPJName.length() <= 22) {
                                        Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                                        pjName = strPJName.substring(0, 21);
                                    } else {
                                        // Names longer than 22 characters are split: characters
                                        // 0-14 become the name and everything from index 22
                                        // becomes the nickname.
                                        if (strPJName.length() > 22) {
                                            Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                                            pjName = strPJName.substring(0, 15);
                                            strPJNickName = strPJName.substring(22);
                                        } else {
                                            pjName = strPJName;
                                            strPJNickName = "";
                                        }
                                    }
                                    byte[] pjStatus = WMUtility.GetPJStatus(buffer);
                                    boolean pjSts = false;
                                    // Status counts as on only when the first status byte is the
                                    // character '1'.
                                    if ((null != pjStatus) && (pjStatus[0] == '1')) {
                                        Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                                        pjSts = true;
                                    }

                                    String hostName = "";
                                    byte[] btHostName = WMUtility.GetPJHostName(buffer);
                                    if (null != btHostName) {
                                        Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                                        // ISO-8859-1 maps each byte to one character, so any byte
                                        // sequence decodes without error.
                                        hostName = new String(btHostName, "ISO-8859-1");
                                    }

                                    String szAppliVersion = WMUtility.getAppliVesion(buffer);
                                    if (null == szAppliVersion) {
                                        Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                                        szAppliVersion = "";
                                    }

                                    String szModelName = WMUtility.getModelName(buffer);
                                    boolean signageSetting = WMUtility.GetSignageSetting(buffer);
                                    String szCategory = WMUtility.GetCategory(buffer);
                                    boolean handyMode = WMUtility.GetBrowserRemocon(buffer);
                                    boolean conferenceMode = WMUtility.getConferenceMode(buffer);
                                    boolean setPassword = WMUtility.getSetPassword(buffer);
                                    ProjectorStatus pjStatus2 = new ProjectorStatus(
                                            pjName,
                                            strPJNickName,
                                            ipAddr,
                                            hostName,
                                            szAppliVersion,
                                            pjSts,
                                            szModelName,
                                            0,
                                            "",
                                            signageSetting,
                                            szCategory,
                                            handyMode,
                                            conferenceMode
                                    );
                                    pjStatus2.setSetPassword(setPassword);
                                    boolean bListEtry = m_clPjListOpt.add(pjStatus2);
                                    Log.d("DEBUG_TEST", new DebugInfo() + "show pjstatus:" + new Gson().toJson(pjStatus2));
                                    if (false == bListEtry) {
                                        ++Scanprojectorcount;
                                    }

                                    // 受信するまでの時間を計測( Timeoutで使用 )
                                    startTime = System.currentTimeMillis();

                                    if (true == isSearchCancel) {
                                        break;
                                    }
                                }
                            } else {
                                Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                                Log.d("WMService", "other subnets:my_IP:" + m_IP
                                        + ", pj_IP:" + auth.getAddress().getHostAddress()
                                        + ", subnetmask:" + subNetMask);

                                // 受信するまでの時間を計測( Timeoutで使用 )
                                startTime = System.currentTimeMillis();

                                if (true == isSearchCancel) {
                                    Log.d("DEBUG_TEST", new DebugInfo() + "udp break");
                                    break;
                                }
                            }
                        } else {
                            Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                            // Ends the search once 2000 ms pass with no matching reply.
                            if ((System.currentTimeMillis() - startTime) >= 2000) {
                                Log.d("DEBUG_TEST", new DebugInfo() + "break");
                                break;
                            }
                            if (true == isSearchCancel) {
                                Log.d("DEBUG_TEST", new DebugInfo() + "break");
                                break;
                            }
                        }

                        // Stops once Scanprojectorcount reaches exactly 255.
                        if( 255 == Scanprojectorcount ){
                            Log.d("DEBUG_TEST", new DebugInfo() + "break");
                            break;
                        }
                    } catch (IOException e) {
                        Log.d("DEBUG_TEST", new DebugInfo() + "Exception");
                        long time = System.currentTimeMillis();
                        if ((time - startTime) >= 2000) {
                            Log.d("DEBUG_TEST", new DebugInfo() + "break");
                            break;
                        }
                        if (true == isSearchCancel) {
                            Log.d("DEBUG_TEST", new DebugInfo() + "break");
                            break;
                        }
                    }
                    Thread.sleep(0);
                }   //while END


            } catch (Exception e) {
                Log.d("DEBUG_TEST", new DebugInfo() + "Exception");
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.d("DEBUG_TEST", new DebugInfo() + "Exception");
            e.printStackTrace();
        } finally {
            // Vue Magicが検索中はSleep
            while( true == m_clVuMgicOpt.checkSearchForVueMagic() )
            {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.d("DEBUG_TEST", new DebugInfo() + "Exception");
                    e.printStackTrace();
                }
            }
            // Set on every path, including after exceptions, so callers waiting on it are
            // released.
            isSearchComplete = true;
            if( true == bDebugRun){
                Log.d("DEBUG_TEST", new DebugInfo() + "one step");
                Log.d("WMService", "******************************[SEARCH_COMPLETE]");
            }
        }
        // Runs after the finally block, paired with WifiLockAcquire at the start.
        WifiLockRelease();
        m_isPeriodical = false;
        Log.d("DEBUG_TEST", new DebugInfo() + "end");
    }
}
