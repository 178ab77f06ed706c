// Stand-in for the outside meeting room (signalling) server, on netty-socketio.
package com.britefen.stubs;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The room server PanelNetManager talks to over socket.io: rooms booked by the account server
 * (book) are opened by their owner ("create"), joined ("join": result 0 ok, 2 no room, 3 too many,
 * 4 wrong password), left ("leave", "close" by the owner), members sent out ("kickout"); "event",
 * "pen_color" and "office" messages go to the other members of the sender's room, "lock" to all;
 * "members" (ids and names) goes to a room whenever someone enters or leaves it.
 */
public final class RoomServer {
    static final int OK = 0, FAILED = 1, NO_ROOM = 2, TOO_MANY = 3, WRONG_PASSWORD = 4;

    static final class Room {
        final String name, account;
        final int maxMembers;
        boolean open;
        String owner, password = "";
        int nextIndex;
        final Map<String, SocketIOClient> members = new LinkedHashMap<>();
        final Map<String, String> names = new ConcurrentHashMap<>();

        Room(String name, String account, int maxMembers) {
            this.name = name;
            this.account = account;
            this.maxMembers = maxMembers;
        }
    }

    private final SocketIOServer server;
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();

    public RoomServer(int port) throws IOException {
        Configuration c = new Configuration();
        c.setHostname("127.0.0.1");
        c.setPort(port == 0 ? freePort() : port);
        server = new SocketIOServer(c);
        server.addEventListener("create", Map.class, (client, m, ack) -> answer(ack, create(client, m)));
        server.addEventListener("join", Map.class, (client, m, ack) -> answer(ack, join(client, m)));
        server.addEventListener("leave", Map.class, (client, m, ack) -> answer(ack, leave(str(m, "room"), str(m, "id"))));
        server.addEventListener("close", Map.class, (client, m, ack) -> {
            Room r = member(client, m);
            if (r != null && str(m, "id").equals(r.owner)) close(r.name);
            answer(ack, reply(OK, str(m, "room")));
        });
        server.addEventListener("kickout", Map.class, (client, m, ack) -> {
            Room r = member(client, m);
            if (r == null || !str(m, "id").equals(r.owner)) return;
            kickout(r, str(m, "user"));
            leave(r.name, str(m, "user"));
        });
        server.addEventListener("lock", Map.class, (client, m, ack) -> {
            Room r = member(client, m);
            if (r == null) return;
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("room", r.name);
            o.put("locked", Boolean.TRUE.equals(m.get("locked")));
            o.put("locker", Boolean.TRUE.equals(m.get("locked")) ? str(m, "id") : "");
            server.getRoomOperations(r.name).sendEvent("lock", o);
        });
        for (String name : new String[]{"event", "pen_color", "office"}) {
            server.addEventListener(name, Map.class, (client, m, ack) -> {
                Room r = member(client, m);
                if (r == null) return;
                if (Boolean.TRUE.equals(m.get("toAll"))) server.getRoomOperations(r.name).sendEvent(name, m);
                else server.getRoomOperations(r.name).sendEvent(name, client, m);
            });
        }
        server.addDisconnectListener(client -> {
            for (Room r : rooms.values()) {
                for (Map.Entry<String, SocketIOClient> e : snapshot(r)) {
                    if (same(e.getValue(), client)) {
                        if (e.getKey().equals(r.owner)) close(r.name); else leave(r.name, e.getKey());
                    }
                }
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getConfiguration().getPort();
    }

    public void stop() {
        server.stop();
    }

    /** Books a room for an account (the room service): it opens when its owner creates it. */
    public boolean book(String name, String account, int maxMembers) {
        return rooms.putIfAbsent(name, new Room(name, account, maxMembers)) == null;
    }

    public boolean exists(String name) {
        return name != null && rooms.containsKey(name);
    }

    /** The account that booked the room, null when there is no such room. */
    public String account(String name) {
        Room r = name == null ? null : rooms.get(name);
        return r == null ? null : r.account;
    }

    /** The ids of a room's members, the owner first. */
    public synchronized List<String> members(String name) {
        Room r = rooms.get(name);
        return r == null ? new ArrayList<>() : new ArrayList<>(r.members.keySet());
    }

    /** Closes a room: every member but the owner is sent out. */
    public synchronized void close(String name) {
        Room r = rooms.remove(name);
        if (r == null) return;
        for (Map.Entry<String, SocketIOClient> e : snapshot(r)) {
            if (!e.getKey().equals(r.owner)) kickout(r, e.getKey());
            e.getValue().leaveRoom(name);
        }
    }

    private synchronized Map<String, Object> create(SocketIOClient client, Map<?, ?> m) {
        Room r = rooms.get(str(m, "room"));
        if (r == null) return reply(NO_ROOM, str(m, "room"));
        if (r.open) return reply(FAILED, r.name);
        r.open = true;
        r.owner = str(m, "id");
        r.password = str(m, "password");
        return enter(r, client, r.owner, str(m, "name"));
    }

    private synchronized Map<String, Object> join(SocketIOClient client, Map<?, ?> m) {
        Room r = rooms.get(str(m, "room"));
        if (r == null || !r.open) return reply(NO_ROOM, str(m, "room"));
        if (!r.password.equals(str(m, "password"))) return reply(WRONG_PASSWORD, r.name);
        if (!r.members.containsKey(str(m, "id")) && r.members.size() >= r.maxMembers) return reply(TOO_MANY, r.name);
        return enter(r, client, str(m, "id"), str(m, "name"));
    }

    private Map<String, Object> enter(Room r, SocketIOClient client, String id, String name) {
        r.members.put(id, client);
        r.names.put(id, name);
        client.joinRoom(r.name);
        sendMembers(r);
        Map<String, Object> o = reply(OK, r.name);
        o.put("index", r.nextIndex++);
        return o;
    }

    private synchronized Map<String, Object> leave(String name, String id) {
        Room r = name == null ? null : rooms.get(name);
        if (r != null && r.members.containsKey(id)) {
            r.members.remove(id).leaveRoom(name);
            sendMembers(r);
        }
        return reply(OK, name);
    }

    private void sendMembers(Room r) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String id : r.members.keySet()) {
            Map<String, Object> u = new LinkedHashMap<>();
            u.put("id", id);
            u.put("name", r.names.get(id));
            list.add(u);
        }
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("room", r.name);
        o.put("members", list);
        server.getRoomOperations(r.name).sendEvent("members", o);
    }

    private void kickout(Room r, String id) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("room", r.name);
        o.put("user", id);
        server.getRoomOperations(r.name).sendEvent("kickout", o);
    }

    /** The sender's room when the sender is one of its members. */
    private synchronized Room member(SocketIOClient client, Map<?, ?> m) {
        Room r = rooms.get(str(m, "room"));
        return r != null && same(r.members.get(str(m, "id")), client) ? r : null;
    }

    private static boolean same(SocketIOClient a, SocketIOClient b) {
        return a != null && a.getSessionId().equals(b.getSessionId());
    }

    private synchronized List<Map.Entry<String, SocketIOClient>> snapshot(Room r) {
        return new ArrayList<>(new LinkedHashMap<>(r.members).entrySet());
    }

    private static Map<String, Object> reply(int result, String room) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("result", result);
        o.put("room", room == null ? "" : room);
        return o;
    }

    private static void answer(AckRequest ack, Object data) {
        if (ack.isAckRequested()) ack.sendAckData(data);
    }

    private static String str(Map<?, ?> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new RoomServer(args.length > 0 ? Integer.parseInt(args[0]) : 29081).url());
    }
}
