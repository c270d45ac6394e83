/*
 * Controls a call's audio through Android's AudioManager. start saves the current mode, switches
 * to communication mode, takes voice focus and registers device tracking, and stop undoes each of
 * these. Every change goes through refresh, which lists the available routes, picks the effective
 * one from the requested name and a fixed preference order, and applies it while active. refresh
 * tells the onChange observer only when the resulting state differs from the last one it sent.
 * Without an AudioManager, start and stop do nothing and only speaker is reported.
 */
package app.velvovia.shell;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.velvovia.push.NotificationSupport;

import java.util.AbstractCollection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Audio focus, mode and output routing for a call, with live device tracking.
 */
public final class CallAudio {

    /**
     * Null when the system service is not an AudioManager; the public entry points check this
     * before touching it.
     */
    private final AudioManager am;
    /**
     * Device callbacks are delivered on the main thread through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * True between start and stop; device callbacks and actual routing take effect only while it
     * is set.
     */
    private boolean active;
    private String requested = CallAudioKt.ROUTE_AUTO;
    /**
     * Saved only on the first start, so a repeated start does not overwrite it with communication
     * mode; stop restores it.
     */
    private int modeBefore;
    /**
     * Set only by the API 26+ path, so on older APIs every start requests focus again.
     */
    private AudioFocusRequest focus;

    /** Invoked whenever the route state changes. */
    private Function1<? super RouteState, Unit> onChange;
    /**
     * Last state sent to onChange; start and stop null it so the next refresh always notifies.
     */
    private RouteState applied;

    /**
     * The same listener object is passed to request and abandon, so the listener-based abandon
     * matches the earlier request.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioFocusListener();

    static void onFocusChange(int focusChange) {
        // Focus changes are ignored.
    }

    /**
     * Registered by start and unregistered by stop.
     */
    private final AudioDeviceCallback devices = new AudioDeviceCallback() {
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
            if (!active) return;
            // A wired or bluetooth device plugged in during a call resets the
            // choice to auto.
            if (added != null) {
                // One matching device is enough: a user choice of speaker becomes auto, so a new
                // headset wins as wired.
                for (AudioDeviceInfo d : added) {
                    if (CallAudioKt.ROUTE_WIRED.equals(kindOf(d.getType()))
                            || CallAudioKt.ROUTE_BLUETOOTH.equals(kindOf(d.getType()))) {
                        requested = CallAudioKt.ROUTE_AUTO;
                        break;
                    }
                }
            }
            refresh();
        }
        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
            if (!active) return;
            // requested is kept, so if a requested bluetooth device leaves, effective falls back
            // to wired, earpiece or speaker.
            refresh();
        }
    };

    public CallAudio(Context context) {
        Object service = context.getSystemService(Context.AUDIO_SERVICE);
        am = service instanceof AudioManager ? (AudioManager) service : null;
    }

    /** Take focus and the mode, register device tracking, pick the initial
     *  route. Idempotent. */
    public void start() {
        if (am == null) return;
        // A second start skips saving the mode, registering and resetting, but still reasserts
        // mode, focus and route below.
        if (!active) {
            modeBefore = am.getMode();
            active = true;
            requested = CallAudioKt.ROUTE_AUTO;
            applied = null;
            am.registerAudioDeviceCallback(devices, main);
        }
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        requestFocus(am);
        refresh();
    }

    /** The routes we can name right now, plus what is in effect and what was
     *  asked for. */
    public RouteState state() {
        List<String> avail = available();
        return new RouteState(effective(avail), requested, avail);
    }

    /** Ask for a route by name; unknown names mean "auto". A name that is not
     *  currently available falls back to the preference order bluetooth,
     *  wired, earpiece, speaker. */
    public void request(String route) {
        // The constant is compared first, so a null route is treated as auto.
        if (CallAudioKt.ROUTE_EARPIECE.equals(route)
                || CallAudioKt.ROUTE_SPEAKER.equals(route)
                || CallAudioKt.ROUTE_WIRED.equals(route)
                || CallAudioKt.ROUTE_BLUETOOTH.equals(route)) {
            requested = route;
        } else {
            requested = CallAudioKt.ROUTE_AUTO;
        }
        refresh();
    }

    /** Give back focus, mode and routing. Idempotent. */
    public void stop() {
        if (am == null || !active) return;
        active = false;
        // Each teardown step has its own try, so one failure does not skip the rest.
        try { am.unregisterAudioDeviceCallback(devices); } catch (Throwable ignored) { }
        try {
            // API 31+ clears the chosen communication device; older APIs turn off bluetooth SCO
            // and the speakerphone.
            if (Build.VERSION.SDK_INT >= 31) {
                am.clearCommunicationDevice();
            } else {
                if (am.isBluetoothScoOn()) { am.setBluetoothScoOn(false); am.stopBluetoothSco(); }
                am.setSpeakerphoneOn(false);
            }
        } catch (Throwable ignored) { }
        abandonFocus(am);
        // The mode saved by the first start is restored after focus is given back.
        try { am.setMode(modeBefore); } catch (Throwable ignored) { }
        applied = null;
        requested = CallAudioKt.ROUTE_AUTO;
    }

    private void refresh() {
        if (am == null) return;
        List<String> avail = available();
        String eff = effective(avail);
        // Before start or after stop, the state is still computed and reported, but nothing is
        // routed.
        if (active) route(am, eff);
        final RouteState next = new RouteState(eff, requested, avail);
        // Equal states, for example a device event that changes nothing, do not reach the
        // observer.
        if (next.equals(applied)) return;
        applied = next;
        // Read once into a local, so the check and the call use the same observer.
        Function1<? super RouteState, Unit> cb = onChange;
        if (cb != null) cb.invoke(next);
    }

    /** The routes we can name right now; speaker is always among them. */
    private List<String> available() {
        if (am == null) return CollectionsKt.listOf(CallAudioKt.ROUTE_SPEAKER);
        // A set keeps one entry per kind, so two bluetooth devices yield a single bluetooth, and
        // it keeps the order found.
        AbstractCollection<String> out = new LinkedHashSet<>();
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                // API 31+ lists communication devices; older APIs list all outputs.
                for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                    String k = kindOf(d.getType());
                    if (k != null) out.add(k);
                }
            } else {
                for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    String k = kindOf(d.getType());
                    if (k != null) out.add(k);
                }
            }
        } catch (Throwable ignored) { }
        // Added last, so the list is never empty and effective always has a fallback even after an
        // exception.
        out.add(CallAudioKt.ROUTE_SPEAKER);
        return CollectionsKt.toList(out);
    }

    /** What actually plays: the requested name if present, else the fixed
     *  preference order. */
    private String effective(List<String> avail) {
        // With requested wired and available [earpiece, bluetooth, speaker], wired is absent, so
        // the order below yields bluetooth.
        if (!CallAudioKt.ROUTE_AUTO.equals(requested) && avail.contains(requested)) return requested;
        if (avail.contains(CallAudioKt.ROUTE_BLUETOOTH)) return CallAudioKt.ROUTE_BLUETOOTH;
        if (avail.contains(CallAudioKt.ROUTE_WIRED)) return CallAudioKt.ROUTE_WIRED;
        if (avail.contains(CallAudioKt.ROUTE_EARPIECE)) return CallAudioKt.ROUTE_EARPIECE;
        return CallAudioKt.ROUTE_SPEAKER;
    }

    /**
     * Maps a device type to a route name; any other type gives null and is left out of the
     * available routes.
     */
    private static String kindOf(int type) {
        if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || type == AudioDeviceInfo.TYPE_USB_HEADSET) return CallAudioKt.ROUTE_WIRED;
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_HEARING_AID
                || type == AudioDeviceInfo.TYPE_BLE_HEADSET) return CallAudioKt.ROUTE_BLUETOOTH;
        if (type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) return CallAudioKt.ROUTE_EARPIECE;
        if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER || type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE) return CallAudioKt.ROUTE_SPEAKER;
        return null;
    }

    /** Takes audio focus for voice communication, once. */
    @SuppressWarnings("deprecation")
    private void requestFocus(AudioManager a) {
        // Already holding a stored request means focus is not requested again.
        if (focus != null) return;
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                NotificationSupport.prepare();
                focus = NotificationSupport.newAudioFocusRequestBuilder()
                        .setAudioAttributes(attrs)
                        .setOnAudioFocusChangeListener(focusListener)
                        .build();
                NotificationSupport.requestAudioFocus(a, focus);
            } else {
                // This path stores no request, so abandonFocus falls back to the listener form for
                // it.
                a.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Throwable ignored) { }
    }

    @SuppressWarnings("deprecation")
    private void abandonFocus(AudioManager a) {
        try {
            AudioFocusRequest f = focus;
            // Without a stored request, abandoning goes through the listener, which matches the
            // pre-26 request.
            if (Build.VERSION.SDK_INT >= 26 && f != null) {
                NotificationSupport.abandonAudioFocus(a, f);
            } else {
                a.abandonAudioFocus(focusListener);
            }
        } catch (Throwable ignored) { }
        // Cleared so the next start requests focus again.
        focus = null;
    }

    @SuppressWarnings("deprecation")
    private void route(AudioManager a, String kind) {
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                AudioDeviceInfo selected = null;
                for (AudioDeviceInfo d : a.getAvailableCommunicationDevices()) {
                    if (kind.equals(kindOf(d.getType()))) { selected = d; break; }
                }
                if (selected != null) {
                    a.setCommunicationDevice(selected);
                } else {
                    a.clearCommunicationDevice();
                }
            } else if (CallAudioKt.ROUTE_BLUETOOTH.equals(kind)) {
                a.setSpeakerphoneOn(false);
                // SCO is started only when it is not already on, so repeated refreshes do not
                // restart it.
                if (!a.isBluetoothScoOn()) { a.startBluetoothSco(); a.setBluetoothScoOn(true); }
            } else if (CallAudioKt.ROUTE_SPEAKER.equals(kind)) {
                if (a.isBluetoothScoOn()) { a.setBluetoothScoOn(false); a.stopBluetoothSco(); }
                a.setSpeakerphoneOn(true);
            } else {
                if (a.isBluetoothScoOn()) { a.setBluetoothScoOn(false); a.stopBluetoothSco(); }
                a.setSpeakerphoneOn(false);
            }
        } catch (Throwable ignored) { }
    }

    /** Route-state observer. */
    public Function1<? super RouteState, Unit> getOnChange() { return onChange; }

    /**
     * refresh reads the observer each time, so a new one takes effect on the next change.
     */
    public void setOnChange(Function1<? super RouteState, Unit> onChange) {
        this.onChange = onChange;
    }
}
