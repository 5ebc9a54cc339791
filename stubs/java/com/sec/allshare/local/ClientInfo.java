/*
 * Stand-in for the local media-server SDK: a client that connected to this machine's media server,
 * taken from the "clients" of the network file (standin.Network).
 */
package com.sec.allshare.local;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Network;

public class ClientInfo {
    private final String mac;
    private final String address;
    private final int port;
    private final String userAgent;
    private boolean allowed;

    private ClientInfo(JSONObject client) {
        mac = client.optString("mac", "");
        address = client.optString("ip", "");
        port = client.optInt("port");
        userAgent = client.optString("userAgent", "");
    }

    /** One client per entry of the network file's clients, none allowed yet. */
    public static ArrayList<ClientInfo> connected() {
        ArrayList<ClientInfo> list = new ArrayList<ClientInfo>();
        JSONArray clients = Network.load().optJSONArray("clients");
        for (int i = 0; clients != null && i < clients.length(); i++) {
            JSONObject client = clients.optJSONObject(i);
            if (client != null) {
                list.add(new ClientInfo(client));
            }
        }
        return list;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getMAC() {
        return mac;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }
}
