/*
 * Subclasses GoogleApiClient, so the Wearable API wrappers follow their usual path into enqueue,
 * where each call is recorded and answered at once. enqueue takes the API name from the first
 * gms.wearable frame on the stack and collects the call's String, byte[] and Parcelable fields as
 * its args. The answer is one proxy that implements four result interfaces, so it fits whichever
 * result type the caller expects. fake builds such proxies from name/value pairs; set and get
 * reach into private and static fields of the code under test; await and message poll the recorded
 * calls while idling the main looper. The connection is a single flag that connect, disconnect and
 * blockingConnect change.
 */
package com.tellalin.soundtouch.nuremberg.wear;

import android.content.Context;
import android.os.Looper;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test double for Google Play services (absent here) behind a GoogleApiClient: every Wearable API
 * call the code makes is recorded with its arguments and answered as the host would, with the
 * connected nodes and the asset bytes the test gives. Also makes the gms interfaces' doubles.
 */
public class WearHost extends GoogleApiClient {

    /** One Wearable API call: the API method's name and the values it was given. */
    public static class Call {
        /**
         * The method name found on the stack, e.g. "sendMessage" or "getFdForAsset".
         */
        public final String api;
        /**
         * Values in field order, from the call's own class up through its superclasses.
         */
        public final List<Object> args;

        Call(String api, List<Object> args) {
            this.api = api;
            this.args = args;
        }

        public Object arg(Class<?> type) {
            // Returns the first arg of that type, or null if there is none; for messages,
            // arg(byte[].class) is the message data.
            for (Object a : args) if (type.isInstance(a)) return a;
            return null;
        }
    }

    /** A speaker state as the phone sends it on /device (playing Spotify, presets 2 and 6 unset, 4 blank). */
    public static final String STATE = "{\"device\":{\"id\":\"A0B1C2D3E4F5\",\"name\":\"Kitchen\",\"type\":\"SoundTouch 10\",\"volume\":30},"
            + "\"nowPlaying\":{\"playState\":\"PLAY_STATE\",\"track\":\"So What\",\"artist\":\"Miles Davis\",\"art\":\"http://127.0.0.1/a.png\"},"
            + "\"presets\":{\"names\":[\"Jazz\",null,\"Rock\",\"\",\"Talk\",null],\"contentItems\":[{},null,{},{\"source\":\"TUNEIN\"},{},null],\"current\":1},"
            + "\"source\":{\"id\":\"spotify\",\"name\":\"SPOTIFY\",\"isPlayable\":true,\"nextEnabled\":true,\"prevEnabled\":false},"
            + "\"translations\":{\"trans_NotSet\":\"Not set\"}}";

    /** Hands WearListenerService a message from the phone as Play services would. */
    public static WearListenerService deliver(String path, String data) {
        // Each delivery builds and creates a new service and returns it, so a test can hand that
        // same instance on.
        WearListenerService service = Robolectric.buildService(WearListenerService.class).create().get();
        service.onMessageReceived(fake(MessageEvent.class, "getPath", path, "getData", data.getBytes()));
        return service;
    }

    /**
     * A copy-on-write list, because the code's own threads add calls while the test thread loops
     * over them in calls and apis.
     */
    public final List<Call> calls = new CopyOnWriteArrayList<>();
    /**
     * The results hold this list itself, not a copy, so later changes show through; only Set-typed
     * answers are copied.
     */
    public final List<Node> nodes = new ArrayList<>();
    /**
     * When null, getInputStream answers null.
     */
    public byte[] asset;
    /**
     * Starts connected, so code that never calls connect can still send.
     */
    private boolean connected = true;

    /** A double of a gms interface: each named method answers its value (others give null/0/false). */
    @SuppressWarnings("unchecked")
    public static <T> T fake(Class<?>[] types, Object... answers) {
        Map<String, Object> map = new HashMap<>();
        // Reads answers as name/value pairs; an odd count fails at i + 1 with
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < answers.length; i += 2) map.put((String) answers[i], answers[i + 1]);
        return (T) Proxy.newProxyInstance(types[0].getClassLoader(), types, (p, m, a) -> {
            Object v = m.getName().equals("freeze") ? p : map.get(m.getName()); // the doubles are already frozen
            // Methods declared to return a Set get a new HashSet over the collection. For example,
            // CapabilityInfo.getNodes is given the List of nodes but must return a Set.
            if (v instanceof Collection && m.getReturnType() == Set.class) return new HashSet<>((Collection<?>) v);
            if (v == null && m.getReturnType() == boolean.class) return false;
            // Unset boolean and int answers become false and 0, so unboxing never meets null. This
            // makes equals false and hashCode 0 unless they are given.
            if (v == null && m.getReturnType() == int.class) return 0;
            // toString answers the declaring interface's simple name, e.g. "MessageEvent".
            return m.getName().equals("toString") ? m.getDeclaringClass().getSimpleName() : v;
        });
    }

    public static <T> T fake(Class<T> type, Object... answers) {
        return fake(new Class<?>[]{type}, answers);
    }

    public static Node node(String id, boolean nearby) {
        // The id doubles as the display name.
        return fake(Node.class, "getId", id, "getDisplayName", id, "isNearby", nearby);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        // A Class target means a field declared on that class; anything else uses the object's
        // runtime class. getDeclaredField finds only fields declared directly on that class, not
        // inherited ones.
        Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(Object target, Field f) {
        try {
            // Made accessible here as well, because enqueue passes fields straight from
            // getDeclaredFields.
            f.setAccessible(true);
            return f.get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Puts a value into a field of the code (a static one when target is a class). */
    public static void set(Object target, String name, Object value) {
        try {
            Field f = field(target, name);
            // For a static field the target object is ignored, so passing the class is enough.
            f.set(Modifier.isStatic(f.getModifiers()) ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Object get(Object target, String name) {
        try {
            Field f = field(target, name);
            // Same lookup as set; static fields are read with a null target.
            return get(Modifier.isStatic(f.getModifiers()) ? null : target, f);
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until a call of the given API was made (the code sends from its own threads). */
    public Call await(String api, int count) throws InterruptedException {
        // Tries at most 300 times, sleeping 10 ms each time, so a missing call fails after about 3
        // s. Idling first runs any work posted to the main looper.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Call> found = calls(api);
            // count starts at 1, so await("sendMessage", 2) returns the second message recorded.
            if (found.size() >= count) return found.get(count - 1);
            Thread.sleep(10);
        }
        // The failure lists every API recorded so far, in order.
        throw new AssertionError("no " + api + " #" + count + " in " + apis());
    }

    /** Waits for the message sent on this path and gives its data. */
    public String message(String path) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Returns the first matching message even if later ones used the same path.
            for (Call c : calls("sendMessage")) if (c.args.contains(path)) return new String((byte[]) c.arg(byte[].class));
            Thread.sleep(10);
        }
        throw new AssertionError("no message on " + path);
    }

    public List<Call> calls(String api) {
        List<Call> found = new ArrayList<>();
        // Returns a new list filtered in the order the calls were recorded.
        for (Call c : calls) if (c.api.equals(api)) found.add(c);
        return found;
    }

    public List<String> apis() {
        List<String> names = new ArrayList<>();
        for (Call c : calls) names.add(c.api);
        return names;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <A extends Api.AnyClient, R extends Result, T extends BaseImplementation.ApiMethodImpl<R, A>> T enqueue(T call) {
        // Stays "?" when no Wearable frame is on the stack.
        String api = "?";
        // The stack starts with the innermost frames, so the match is the nearest Wearable method
        // that led here.
        for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
            if (e.getClassName().startsWith("com.google.android.gms.wearable.")) {
                api = e.getMethodName();
                break;
            }
        }
        List<Object> args = new ArrayList<>(); // what the call carries: node id, path, capability, bytes, uri, request, asset
        // Walks from the call's class up to BasePendingResult, whose own fields are left out.
        for (Class<?> c = call.getClass(); c != BasePendingResult.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Object v = Modifier.isStatic(f.getModifiers()) ? null : get(call, f);
                // Keeps only values like node ids, paths, data bytes, Uris, data requests and
                // assets; everything else is dropped.
                if (v instanceof String || v instanceof byte[] || v instanceof Parcelable) args.add(v);
            }
        }
        // Recorded before the answer is made, so a waiter sees the call even if answering it
        // fails.
        calls.add(new Call(api, args));
        // The capability's name is taken to be the first value collected from the call.
        CapabilityInfo capability = fake(CapabilityInfo.class, "getName", args.isEmpty() ? null : args.get(0), "getNodes", nodes);
        // A fresh stream is made over the asset bytes for each call, so every fetch reads from the
        // start.
        Result result = fake(new Class<?>[]{NodeApi.GetConnectedNodesResult.class, CapabilityApi.GetCapabilityResult.class,
                        MessageApi.SendMessageResult.class, DataApi.GetFdForAssetResult.class},
                "getStatus", Status.RESULT_SUCCESS, "getNodes", nodes, "getCapability", capability,
                "getInputStream", asset == null ? null : new ByteArrayInputStream(asset));
        ((BasePendingResult) call).setResult(result);
        return call;
    }

    // The connection as Play services keeps it: connects at once, answers each call above.
    @Override public Looper getLooper() { return Looper.getMainLooper(); }
    @Override public Context getContext() { return RuntimeEnvironment.getApplication(); }
    /**
     * Marks the client connected and always reports success.
     */
    @Override public ConnectionResult blockingConnect() { connected = true; return ConnectionResult.RESULT_SUCCESS; }
    @Override public ConnectionResult blockingConnect(long timeout, TimeUnit unit) { return blockingConnect(); }
    @Override public void connect() { connected = true; }
    @Override public void disconnect() { connected = false; }
    @Override public boolean isConnected() { return connected; }
    @Override public boolean isConnecting() { return false; }
    @Override public ConnectionResult getConnectionResult(Api<?> api) { return ConnectionResult.RESULT_SUCCESS; }
    /**
     * Follows the same flag for every API.
     */
    @Override public boolean hasConnectedApi(Api<?> api) { return connected; }
    @Override public PendingResult<Status> clearDefaultAccountAndReconnect() { return null; }
    @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
    @Override public void reconnect() { }
    @Override public void registerConnectionCallbacks(ConnectionCallbacks listener) { }
    @Override public void registerConnectionFailedListener(OnConnectionFailedListener listener) { }
    @Override public void stopAutoManage(FragmentActivity activity) { }
    @Override public void unregisterConnectionCallbacks(ConnectionCallbacks listener) { }
    @Override public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) { }
    @Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener) { return false; }
    @Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) { return false; }
}
