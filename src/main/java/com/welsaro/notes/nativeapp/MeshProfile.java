/*
 * Validates a mesh profile JSON and converts it into a tunnel configuration that routes only one
 * device subnet. configuration calls cidr first, then checks the keys and the endpoint, renders
 * interface/peer text for VpnProfile.configuration and rewrites the returned JSON. Any invalid
 * field throws instead of returning a partial result.
 */
package com.welsaro.notes.nativeapp;

import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import java.net.URI;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class MeshProfile {
  static String cidr(JSONObject profile) throws Exception {
    JSONArray routes = profile.getJSONArray("allowedIps");
    if (routes.length() != 1) throw new IllegalArgumentException("组网网段无效");
    String cidr = routes.getString(0);
    if (!cidr.matches("100\\.(9[6-9]|1[01][0-9]|12[0-7])\\.([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.0/24"))
      throw new IllegalArgumentException("仅允许青叶设备网段，不能接管全部流量");
    String prefix = cidr.substring(0, cidr.lastIndexOf('.') + 1);
    if (!profile.getString("address").matches(Pattern.quote(prefix) + "([2-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-3])/32"))
      throw new IllegalArgumentException("组网地址与网段不匹配");
    return cidr;
  }

  static String configuration(JSONObject profile, String privateKey) throws Exception {
    String cidr = cidr(profile);
    // The key derived from the local private key must match the device key listed in the profile.
    if (!new KeyPair(Key.fromBase64(privateKey)).getPublicKey().toBase64()
      .equals(profile.getJSONObject("device").getString("publicKey")))
      throw new IllegalArgumentException("设备密钥与本机不匹配");
    Key.fromBase64(profile.getString("serverPublicKey"));
    // For an endpoint without a port, getPort returns -1, so it fails the range check.
    URI endpoint = new URI("wg://" + profile.getString("endpoint"));
    if (endpoint.getHost() == null || endpoint.getPort() < 1 || endpoint.getPort() > 65535
      || endpoint.getUserInfo() != null || !endpoint.getPath().isEmpty() || endpoint.getQuery() != null || endpoint.getFragment() != null)
      throw new IllegalArgumentException("组网网关地址无效");
    String wg = "[Interface]\nPrivateKey = " + privateKey + "\nAddress = " + profile.getString("address") + "\n"
      + "[Peer]\nPublicKey = " + profile.getString("serverPublicKey") + "\n"
      + "Endpoint = " + profile.getString("endpoint") + "\n"
      + "AllowedIPs = " + cidr + "\n"
      + "PersistentKeepalive = 25\n";
    JSONObject sing = new JSONObject(VpnProfile.configuration(wg));
    sing.getJSONArray("endpoints").getJSONObject(0).getJSONArray("peers").getJSONObject(0).put("persistent_keepalive_interval", 25);
    sing.remove("dns");
    sing.put("outbounds", new JSONArray().put(MainActivity.obj("type", "direct", "tag", "device-local")));
    sing.getJSONArray("inbounds").getJSONObject(0).put("route_address", new JSONArray().put(cidr)).put("mtu", 1280);
    // Loopback traffic from the vpn inbound goes direct, and the second rule rejects all other vpn
    // inbound traffic.
    sing.getJSONObject("route").put("rules", new JSONArray()
      .put(MainActivity.obj("inbound", new JSONArray().put("vpn"), "ip_cidr", new JSONArray().put("127.0.0.1/32"), "action", "route", "outbound", "device-local"))
      .put(MainActivity.obj("inbound", new JSONArray().put("vpn"), "action", "reject")));
    return sing.toString();
  }
}
