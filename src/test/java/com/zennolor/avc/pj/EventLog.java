/*
 * Records the service's callbacks as strings in arrival order so a test can check, with has, which
 * events came; the connect-check, remote-control and web-setting callbacks also keep the projector
 * (and page) they were given. The copy-on-write list and volatile fields let a test thread read
 * what a callback thread wrote.
 */
package com.zennolor.avc.pj;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A service listener, registered as a screen registers itself, that records each event. */
public class EventLog implements IServiceEvent {
    /**
     * Each entry is the callback name, with its int arguments for some, e.g. onError(2, 5) adds
     * "onError 2,5".
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public volatile ProjectorStatus lastProjector;
    /**
     * Stays -1 until onWebSettingStart is called.
     */
    public volatile int lastPage = -1;

    /**
     * Matches whole strings only, so events with arguments need their full text, e.g.
     * "onChangePjMode 1".
     */
    public boolean has(String event) {
        return events.contains(event);
    }

    @Override public void onLiveStart(boolean isPjMode) { events.add("onLiveStart"); }
    @Override public void onLiveStop(boolean isPjMode) { events.add("onLiveStop"); }
    @Override public void onError(int errType, int errCode) { events.add("onError " + errType + "," + errCode); }
    @Override public void onPasswordRequired() { events.add("onPasswordRequired"); }
    @Override public void onPasswordComplete() { events.add("onPasswordComplete"); }
    /**
     * Search, VueMagic and unbind callbacks record nothing, so has never finds them.
     */
    @Override public void onSearchResult(ProjectorStatus projector) { }
    @Override public void onConnectCheckStart(ProjectorStatus projector) {
        lastProjector = projector;
        events.add("onConnectCheckStart");
    }
    @Override public void onSearchComplete() { }
    @Override public void onRemoconStart(ProjectorStatus projector) {
        lastProjector = projector;
        events.add("onRemoconStart");
    }
    @Override public void onChangeImageSize(int no) { events.add("onChangeImageSize " + no); }
    @Override public void onChangePjMode(int mode) { events.add("onChangePjMode " + mode); }
    @Override public void onVueMagicLiveStart() { }
    @Override public void onVueMagicLiveStop() { }
    @Override public void onVueMagicError(int errType, int errCode) { }
    @Override public void onVueMagicPasswordRequired() { }
    @Override public void onVueMagicChangePjMode(int mode) { }
    /**
     * The fields are set before the event is added, so a reader that sees the event also sees
     * them.
     */
    @Override public void onWebSettingStart(ProjectorStatus projector, int page) {
        lastProjector = projector;
        lastPage = page;
        events.add("onWebSettingStart");
    }
    @Override public void onUnbind() { }
    @Override public void onSentData() { events.add("onSentData"); }
}
