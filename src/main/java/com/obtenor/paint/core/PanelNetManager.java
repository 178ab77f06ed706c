/*
 * connect builds one socket.io client on first use and registers its incoming handlers. createRoom
 * and joinRoom emit with acks, and onJoined records the room, role index and ownership. Outgoing
 * messages are sent only while inRoom, and incoming ones are filtered by roomName and this panel's
 * id. Incoming work that touches views or redraws is posted to the main looper. leaveRoom and
 * destroy end with resetRoom, which clears every per-room field and removes the member tiles.
 */
package com.obtenor.paint.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.LongResult;
import com.obtenor.paint.network.ServerHost;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.webrtc.UserInfo;
import com.obtenor.paint.webrtc.UserListView;
import com.obtenor.paint.webrtc.UserView;

import org.caldavan.paint.drawable.OfficeMaterial;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import app.resids.DimenRes;
import binary.BinaryObject;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import net.britefen.reader.MainActivity;

/**
 * A meeting room: the account server books the room (PanelUserManager), the room server relays the
 * panel events of its members over socket.io. The room server is the one named by the
 * britefen.room property, else by britefen.server (see ServerHost), else the account host.
 */
public class PanelNetManager {
    /**
     * Used when neither property is set, or when the chosen value is empty.
     */
    public static final String ROOM_SERVER = "https://accounts.acme.example:29081";
    public static final String ROOM_PROPERTY = "britefen.room";

    /** A pen action shared with the room: the pen and what was done with it. */
    public static class NetPenActionData {
        public Object object;
        public int action;

        public NetPenActionData(Object object, int action) {
            this.object = object;
            this.action = action;
        }
    }

    private final PanelManager panelManager;
    private final PanelNetManagerOnEventListener eventListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    public Socket client;
    public Disposable mRoomTimeDisposable;
    /**
     * Random per panel; tells this panel's own echoes and kickouts from others'.
     */
    private final String id = Utils.getUUID32();
    private String roomName = "";
    private boolean inRoom = false;
    private boolean roomOwner = false;
    private boolean roomLocked = false;
    private String lockerId = "";
    private int roleIndex = 0;
    private int roomAbility = 0;
    private String mac;
    /** Where each other member's eraser is, by role index. */
    private final Map<Integer, Rect> netEraseRects = new ConcurrentHashMap<>();
    /** Area other members drew on while this panel was being touched; redrawn at touch end. */
    private final Rect delayUpdateScreenRect = new Rect();
    private UserView fullScreenUser;
    private ViewGroup.LayoutParams fullScreenSavedParams;
    /** The other members' tiles, by member id, in a list over the program's activity. */
    private final Map<String, UserInfo> members = new LinkedHashMap<>();
    private UserListView userListView;

    public PanelNetManager(PanelManager panelManager) {
        this.panelManager = panelManager;
        this.eventListener = new PanelNetManagerOnEventListener(panelManager, this);
    }

    private Socket connect() throws Exception {
        if (client == null) {
            // The room property wins; the ServerHost property is its default. An empty value also
            // falls back to ROOM_SERVER.
            String host = System.getProperty(ROOM_PROPERTY, System.getProperty(ServerHost.PROPERTY));
            client = IO.socket(host == null || host.isEmpty() ? ROOM_SERVER : host);
            // Handlers are registered once, when the client is built; later reconnects reuse them.
            client.on("event", args -> onRoomEvent((JSONObject) args[0]));
            client.on("lock", args -> onLock((JSONObject) args[0]));
            client.on("kickout", args -> onKickout((JSONObject) args[0]));
            client.on("members", args -> onMembers((JSONObject) args[0]));
        }
        if (!client.connected()) {
            client.connect();
        }
        return client;
    }

    /**
     * The common payload of every emit: room, this panel's id and the account user name.
     */
    private JSONObject message() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("room", roomName);
        o.put("id", id);
        o.put("name", panelManager.getPanelUserManager().getUserName());
        return o;
    }

    /**
     * Books a room under a new room number and opens it on the room server; the callback gets the
     * server's answer. False when the account may not hold a room.
     */
    public boolean createRoom(String password, Ack callback, String mac) throws Exception {
        // Needs a logged-in account and no current room.
        PanelUserManager userManager = panelManager.getPanelUserManager();
        if (!userManager.isLogin() || inRoom) {
            return false;
        }
        // A six-digit room number, 100000 to 999999, passed to the account server as both
        // arguments.
        String code = String.valueOf(100000 + new Random().nextInt(900000));
        LongResult result = userManager.createRoom(code, code);
        if (result == null || !BaseResult.isSuccess(result.getCode())) {
            return false;
        }
        // Kept for getRoomAbility.
        this.mac = mac;
        roomName = code;
        JSONObject o = message();
        o.put("password", password);
        o.put("mac", mac == null ? "" : mac);
        connect().emit("create", o, (Ack) args -> {
            onJoined((JSONObject) args[0], true);
            callback.call(args);
        });
        // True means the request was sent; the room counts as joined only once onJoined sees
        // result 0.
        return true;
    }

    /** Asks the account server how many minutes of meeting this account or device has left. */
    public int getRoomAbility() {
        roomAbility = panelManager.getPanelUserManager().getRoomAbility(mac);
        return roomAbility;
    }

    /**
     * Joins a room; the callback gets {result: 0 joined, 2 no such room, 3 room full,
     * 4 wrong password; room}.
     */
    public boolean joinRoom(String room, String password, Ack callback) throws Exception {
        // Nothing is sent for an empty room name or while already in a room.
        if (room == null || room.isEmpty() || inRoom) {
            return false;
        }
        roomName = room;
        JSONObject o = message();
        o.put("password", password);
        connect().emit("join", o, (Ack) args -> {
            JSONObject answer = (JSONObject) args[0];
            // A missing result reads as 1, a failure. The account-server join is attempted, but a
            // failure there is only logged and the room is still joined here.
            if (answer.optInt("result", 1) == 0) {
                try {
                    panelManager.getPanelUserManager().joinRoom(room);
                } catch (Exception e) {
                    XLog.error("join room: " + Utils.getStackTrace(e));
                }
                onJoined(answer, false);
            }
            // The caller's callback runs whatever the result.
            callback.call(args);
        });
        return true;
    }

    private void onJoined(JSONObject answer, boolean owner) {
        if (answer.optInt("result", 1) != 0) {
            return;
        }
        roomName = answer.optString("room", roomName);
        roleIndex = answer.optInt("index", 0);
        roomOwner = owner;
        inRoom = true;
        // The owner also gets a one-minute tick on the io scheduler, delivered to
        // PanelNetManagerWebRtcObserver.
        if (owner) {
            Observable.interval(1, TimeUnit.MINUTES).subscribeOn(Schedulers.io())
                    .subscribe(new PanelNetManagerWebRtcObserver(this, panelManager));
        }
    }

    public void leaveRoom(Ack callback) throws Exception {
        // Outside a room the callback runs at once with no arguments.
        if (!inRoom) {
            callback.call();
            return;
        }
        // Room and ownership are captured before resetRoom clears them; the owner closes the room,
        // a member leaves it.
        String room = roomName;
        boolean owner = roomOwner;
        connect().emit(owner ? "close" : "leave", message(), callback);
        resetRoom();
        // The account-server call runs on a new thread.
        Utils.runInNewThread(v -> {
            PanelUserManager userManager = panelManager.getPanelUserManager();
            if (owner) {
                userManager.closeRoom(room);
            } else {
                userManager.leaveRoom(room);
            }
        });
    }

    private void resetRoom() {
        inRoom = false;
        roomOwner = false;
        roomLocked = false;
        lockerId = "";
        roleIndex = 0;
        netEraseRects.clear();
        // An empty list removes every tile; it is posted because views must change on the main
        // thread.
        mainHandler.post(() -> showMembers(new JSONArray()));
        if (mRoomTimeDisposable != null) {
            mRoomTimeDisposable.dispose();
            mRoomTimeDisposable = null;
        }
    }

    /** The owner sends a member out of the room. */
    public void kickout(String userId) {
        // Only the room owner may send members out.
        if (!inRoom || !roomOwner) {
            return;
        }
        try {
            JSONObject o = message();
            o.put("user", userId);
            connect().emit("kickout", o);
        } catch (Exception e) {
            XLog.error("kickout: " + Utils.getStackTrace(e));
        }
    }

    private void onKickout(JSONObject o) {
        // Only the member named in the message resets; others ignore it.
        if (id.equals(o.optString("user"))) {
            resetRoom();
        }
    }

    private void onMembers(JSONObject o) {
        JSONArray list = o.optJSONArray("members");
        // Lists for another room, or without a members array, are dropped.
        if (roomName.equals(o.optString("room")) && list != null) {
            mainHandler.post(() -> showMembers(list));
        }
    }

    /** One tile (UserView) for each other member of the room; members gone lose theirs. */
    private void showMembers(JSONArray list) {
        Context host = MainActivity.Companion.getReadingManager().getContext();
        // The tile list is made on first need, and again when the host context has changed; an
        // empty list or a host that is not an Activity creates nothing.
        if (userListView == null || userListView.getContext() != host) {
            if (list.length() == 0 || !(host instanceof Activity)) {
                return;
            }
            members.clear();
            userListView = new UserListView(host);
            ((Activity) host).addContentView(userListView, new ViewGroup.LayoutParams(-1, -1));
        }
        int w = host.getResources().getDimensionPixelSize(DimenRes.webrtc_default_video_width);
        int h = host.getResources().getDimensionPixelSize(DimenRes.webrtc_default_video_height);
        Map<String, UserInfo> shown = new LinkedHashMap<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject m = list.optJSONObject(i);
            String userId = m.optString("id");
            // Each listed id is taken out of members, so what remains after the loop is the set of
            // members who are gone. This panel's own id never gets a tile.
            UserInfo info = members.remove(userId);
            if (info == null && !userId.equals(id)) {
                info = new UserInfo();
                info.userId = userId;
                info.userName = m.optString("name");
                UserView view = new UserView(this, host);
                view.setUserInfo(info);
                info.setUserView(view);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // The first slot down the column that no tile holds, moved by the user or not.
                int top = 0;
                // Restarts the scan (k = -1) each time a tile sits at top, until no tile holds it.
                // For example, with tiles at 0 and 2h, the first pass moves top to h, and a full
                // rescan finds none at h.
                for (int k = 0; k < userListView.getChildCount(); k++) {
                    if (userListView.getChildAt(k) instanceof UserView
                            && ((ViewGroup.MarginLayoutParams) userListView.getChildAt(k).getLayoutParams()).topMargin == top) {
                        top += h;
                        k = -1;
                    }
                }
                lp.topMargin = top;
                userListView.addView(view, lp);
                view.setColor(info.getColor());
            }
            if (info != null) {
                shown.put(userId, info);
            }
        }
        for (UserInfo gone : members.values()) {
            userListView.removeView(gone.getUserView());
        }
        // Rebuilt in list order, holding only the members now shown.
        members.clear();
        members.putAll(shown);
    }

    private void onLock(JSONObject o) {
        roomLocked = o.optBoolean("locked", false);
        lockerId = o.optString("locker", "");
    }

    /** Applies what another member's panel reports: where its eraser is, what to redraw. */
    private void onRoomEvent(JSONObject o) {
        // Own echoes and events from other rooms are ignored.
        if (id.equals(o.optString("id")) || !roomName.equals(o.optString("room"))) {
            return;
        }
        try {
            int action = o.getInt("action");
            if (action == 34) {
                // The array holds the sender's role index at position 0 and its current rect at 2;
                // the rect is stored by role and its screen area redrawn.
                JSONArray arr = new JSONArray(o.getString("erase_rects_info"));
                JSONObject cur = arr.getJSONObject(2);
                Rect rect = new Rect(cur.getInt("left"), cur.getInt("top"), cur.getInt("right"), cur.getInt("bottom"));
                netEraseRects.put(arr.getInt(0), rect);
                redraw(panelManager.rectToScreenPos(rect));
            } else if (action == 33) {
                // Clears every remote eraser rect and redraws the given rect as it comes, without
                // converting it to screen position. A malformed payload is logged and dropped.
                JSONObject r = new JSONObject(o.getString("redraw_rect"));
                netEraseRects.clear();
                redraw(new Rect(r.getInt("left"), r.getInt("top"), r.getInt("right"), r.getInt("bottom")));
            }
        } catch (JSONException e) {
            XLog.error("room event: " + Utils.getStackTrace(e));
        }
    }

    private void redraw(Rect rect) {
        mainHandler.post(() -> {
            // While this panel is touched the area is added to the pending rect. For example,
            // (0,0,10,10) joined with (20,20,30,30) gives (0,0,30,30).
            if (panelManager.isTouching()) {
                delayUpdateScreenRect.union(rect);
            } else {
                panelManager.reDraw(rect);
            }
        });
    }

    public void showFullScreenUser(UserView view) {
        // Only one tile is full screen at a time; the previous one is restored first.
        if (fullScreenUser != null && fullScreenUser != view) {
            hideFullScreenUser(fullScreenUser);
        }
        if (view.isFull()) {
            return;
        }
        fullScreenUser = view;
        // Saved so hideFullScreenUser can put the tile back where it was.
        fullScreenSavedParams = view.getLayoutParams();
        view.setFull(true);
        view.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.bringToFront();
    }

    public void hideFullScreenUser(UserView view) {
        if (!view.isFull()) {
            return;
        }
        view.setFull(false);
        // Only the tracked tile gets its saved params back; another tile just loses the full flag.
        if (view == fullScreenUser) {
            if (fullScreenSavedParams != null) {
                view.setLayoutParams(fullScreenSavedParams);
            }
            fullScreenUser = null;
            fullScreenSavedParams = null;
        }
    }

    public void setPenColor(int color) {
        if (!inRoom) {
            return;
        }
        try {
            JSONObject o = message();
            o.put("color", color);
            connect().emit("pen_color", o);
        } catch (Exception e) {
            XLog.error("pen color: " + Utils.getStackTrace(e));
        }
    }

    /** Tells the room that the office material shown full screen was left. */
    public void sendOfficeExitShowMode(OfficeMaterial material) {
        // Page -1 marks leaving full-screen mode.
        sendOffice(material, -1);
    }

    /** Tells the room which page of an office material is shown. */
    public void sendOfficeSetPage(OfficeMaterial material, int page) {
        sendOffice(material, page);
    }

    private void sendOffice(OfficeMaterial material, int page) {
        if (!inRoom) {
            return;
        }
        try {
            JSONObject o = message();
            o.put("material", material.getId());
            o.put("page", page);
            connect().emit("office", o);
        } catch (Exception e) {
            XLog.error("office: " + Utils.getStackTrace(e));
        }
    }

    public void handleEventListener(int type, List<? extends BinaryObject> list, Object obj) {
        // A null list is passed on as an empty one.
        eventListener.onEvent(type, list == null ? Collections.emptyList() : list, obj);
    }

    public void destroy() {
        try {
            if (inRoom) {
                leaveRoom(args -> {
                });
            }
        } catch (Exception e) {
            XLog.error("leave room: " + Utils.getStackTrace(e));
        }
        // Runs even when leaving failed. The client is then disconnected, stripped of all
        // listeners and dropped, so the next connect builds a new one.
        resetRoom();
        if (client != null) {
            client.disconnect();
            client.off();
            client = null;
        }
    }

    public boolean isInRoom() {
        return inRoom;
    }

    public boolean isRoomOwner() {
        return roomOwner;
    }

    public boolean isRoomLocked() {
        return roomLocked;
    }

    public boolean isLocker() {
        // True only when the last lock message named this panel.
        return id.equals(lockerId);
    }

    public int getRoleIndex() {
        return roleIndex;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getId() {
        return id;
    }

    public Map<Integer, Rect> getNetEraseRects() {
        return netEraseRects;
    }

    public Rect getDelayUpdateScreenRect() {
        return delayUpdateScreenRect;
    }
}
