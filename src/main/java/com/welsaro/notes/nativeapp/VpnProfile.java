/*
 * Turns a pasted share link or WireGuard text into a JSON proxy configuration and checks it along
 * the way. protocol picks the scheme from the text. validate sends SSR and L2TP links to their own
 * parsers and everything else to configuration, which starts from the tunnel template and fills in
 * one entry tagged "vpn". The helpers parameter, unescape, decode, required and uuid split query
 * strings and reject empty, oversized or control-character values by throwing
 * IllegalArgumentException with a user-facing message. Every method is static, and no state is
 * kept between calls.
 */
package com.welsaro.notes.nativeapp;

import android.util.Base64;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class VpnProfile {
  /**
   * LOCAL_PORT is the loopback port used by both the SSR config and the tunnel's SOCKS outbound,
   * so the two meet there. The MAX values are character limits for the whole text, for a single
   * field and for a decoded CA certificate.
   */
  static final int LOCAL_PORT = 10809, MAX_CONFIGURATION = 32_768, MAX_LENGTH = 8192, MAX_CA = 12_000;

  /**
   * Takes the standard and the URL-safe alphabet. Bad Base64 input makes Base64.decode throw
   * IllegalArgumentException, and every caller lets that propagate as a validation failure.
   */
  static String decode(String data) {
      return new String(Base64.decode(data.replace('+', '-').replace('/', '_'), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8);
  }

  /**
   * Returns the URL-decoded value of the first pair whose key matches exactly. A pair without '='
   * is skipped, and a null query or a missing key gives "", so callers test isEmpty rather than
   * null. For example, "a=1&sni=x%2Ey" with name "sni" gives "x.y". Unlike unescape, a '+' here
   * becomes a space.
   */
  static String parameter(String query, String name) throws Exception {
      if(query == null) return "";
      for(String item : query.split("&")) {
          String[] pair = item.split("=", 2);
          if(pair[0].equals(name) && pair.length == 2) return URLDecoder.decode(pair[1], "UTF-8");
      }
      return "";
  }

  /**
   * The link body is Base64 of host:port:protocol:method:obfs:base64password, optionally followed
   * by "/?" and a query. The "#" remark is cut off before decoding.
   */
  static JSONObject ssr(String link) throws Exception {
      if(link == null || link.length() > 16_384 || !link.startsWith("ssr://")) throw new IllegalArgumentException("请选择 SSR 线路");
      String[] decoded = decode(link.substring(6).split("#", 2)[0]).split("/\\?", 2);
      // The limit of 6 keeps any further colons inside the last piece, the encoded password.
      String[] fields = decoded[0].split(":", 6);
      if(fields.length != 6) throw new IllegalArgumentException("SSR 线路格式无效");
      int port = Integer.parseInt(fields[1]);
      // A non-numeric port has already thrown NumberFormatException from parseInt. This line
      // rejects ports outside 1..65535 and hosts that are empty or contain '/' or a space.
      if(port < 1 || port > 65_535 || fields[0].isEmpty() || fields[0].contains("/") || fields[0].contains(" ")) throw new IllegalArgumentException("SSR 地址或端口无效");
      String params = decoded.length == 2 ? decoded[1] : "", password = decode(fields[5]);
      if(password.isEmpty()) throw new IllegalArgumentException("线路密码为空");
      String protoParam = parameter(params, "protoparam"), obfsParam = parameter(params, "obfsparam");
      return new JSONObject().put("server", fields[0]).put("server_port", port).put("password", password).put("method", fields[3])
          .put("protocol", fields[2]).put("obfs", fields[4]).put("local_address", "127.0.0.1").put("local_port", LOCAL_PORT).put("timeout", 30)
          .put("protocol_param", protoParam.isEmpty() ? "" : decode(protoParam))
          .put("obfs_param", obfsParam.isEmpty() ? "" : decode(obfsParam));
  }

  /**
   * Builds a fixed skeleton with these parts: a tun inbound with automatic routing; DNS over HTTPS
   * sent through the "vpn" outbound; port 53 traffic hijacked for DNS; everything else sent to
   * "vpn", here a SOCKS5 client to localPort on loopback. configuration parses this skeleton and
   * replaces its outbounds.
   */
  static String tunnel(int localPort) throws Exception {
      if(localPort < 1 || localPort > 65_535) throw new IllegalArgumentException("Invalid local port");
      return "{\"log\":{\"disabled\":true},"
          + "\"dns\":{\"servers\":[{\"type\":\"https\",\"tag\":\"remote\",\"server\":\"1.1.1.1\",\"detour\":\"vpn\"}]},"
          + "\"inbounds\":[{\"type\":\"tun\",\"address\":[\"172.19.0.1/30\",\"fdfe:dcba:9876::1/126\"],\"mtu\":1400,\"auto_route\":true,\"stack\":\"gvisor\"}],"
          + "\"outbounds\":[{\"type\":\"socks\",\"tag\":\"vpn\",\"server\":\"127.0.0.1\",\"server_port\":" + localPort + ",\"version\":\"5\"}],"
          + "\"route\":{\"rules\":[{\"port\":53,\"action\":\"hijack-dns\"}],\"final\":\"vpn\"}}";
  }

  static String protocol(String link) {
      link = link == null ? "" : link.trim();
      for(String line : link.split("\\r?\\n")) {
          line = line.trim();
          if(line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
          if(line.equals("[Interface]")) return "wireguard";
          // Only the first meaningful line is examined.
          break;
      }
      int end = link.indexOf("://");
      return end < 0 ? "" : link.substring(0, end).toLowerCase(Locale.ROOT);
  }

  static String unescape(String value) throws Exception {
      // '+' is escaped first so that it survives decoding as a plus sign instead of turning into a
      // space. Passwords and Base64 user info depend on this.
      return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
  }

  /**
   * Takes alternating key and value arguments, and each key must be a String. An odd number of
   * arguments throws ArrayIndexOutOfBoundsException.
   */
  static JSONObject object(Object... values) throws Exception {
      JSONObject object = new JSONObject();
      for(int i = 0; i < values.length; i += 2) object.put((String)values[i], values[i + 1]);
      return object;
  }

  static String required(String value, String name) {
      // (?s) lets '.' cross line breaks, so a control character anywhere, including a tab or
      // newline, is caught. The value is returned unchanged so calls can be nested.
      if(value == null || value.isEmpty() || value.length() > MAX_LENGTH || value.matches("(?s).*[\\x00-\\x1f\\x7f].*"))
          throw new IllegalArgumentException(name + " 无效");
      return value;
  }

  static String uuid(String value) {
      required(value, "UUID");
      // Only the 8-4-4-4-12 hexadecimal form is accepted, in either case.
      if(!value.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) throw new IllegalArgumentException("UUID 无效");
      return value;
  }

  /**
   * Validation is a full parse whose result is thrown away, so any problem surfaces as the
   * parser's exception.
   */
  static void validate(String link) throws Exception {
      String protocol = protocol(link);
      if(protocol.equals("ssr")) ssr(link);
      else if(protocol.equals("l2tp")) l2tp(link);
      else configuration(link);
  }

  static JSONObject l2tp(String link) throws Exception {
      URI uri = new URI(link);
      String[] auth = required(uri.getRawUserInfo(), "L2TP 账号").split(":", 2);
      if(auth.length != 2) throw new IllegalArgumentException("L2TP 账号密码不完整");
      return object("server", required(uri.getHost(), "服务器"), "username", required(unescape(auth[0]), "账号"), "password", required(unescape(auth[1]), "密码"), "psk", required(parameter(uri.getRawQuery(), "psk"), "共享密钥"));
  }

  static JSONObject tls(String host, String query) throws Exception {
      // Either insecure flag set to "1" rejects the whole link rather than turning verification
      // off.
      if("1".equals(parameter(query, "insecure")) || "1".equals(parameter(query, "allowInsecure"))) throw new IllegalArgumentException("不支持跳过证书验证，请配置正确的证书或域名");
      String name = parameter(query, "sni");
      // The server name comes from sni, then peer, and falls back to the connection host.
      if(name.isEmpty()) name = parameter(query, "peer");
      JSONObject tls = object("enabled", true, "server_name", name.isEmpty() ? host : name);
      String ca = parameter(query, "ca");
      if(!ca.isEmpty()) {
          // The ca parameter holds Base64 of PEM text. After decoding it must start with the
          // certificate header and be at most MAX_CA characters long.
          ca = decode(ca);
          if(!ca.startsWith("-----BEGIN CERTIFICATE-----") || ca.length() > MAX_CA) throw new IllegalArgumentException("CA 证书格式无效");
          tls.put("certificate", new JSONArray().put(ca));
      }
      String alpn = parameter(query, "alpn");
      // A comma-separated list such as "h2,http/1.1" becomes ["h2","http/1.1"].
      if(!alpn.isEmpty()) tls.put("alpn", new JSONArray(Arrays.asList(alpn.split(","))));
      return tls;
  }

  static void transport(JSONObject outbound, String network, String path, String host) throws Exception {
      // An empty or "tcp" network adds nothing. "ws" maps the path and an optional Host header,
      // "grpc" uses the path as the service name, and any other value throws.
      if(network.isEmpty() || network.equals("tcp")) return;
      JSONObject transport;
      if(network.equals("ws")) { transport = object("type", "ws", "path", path); if(!host.isEmpty()) transport.put("headers", object("Host", host)); }
      else if(network.equals("grpc")) transport = object("type", "grpc", "service_name", path);
      else throw new IllegalArgumentException("暂不支持该传输方式");
      outbound.put("transport", transport);
  }

  static String configuration(String link) throws Exception {
      // Length is checked before trim, so surrounding whitespace counts toward the limit.
      if(link == null || link.length() > MAX_CONFIGURATION) throw new IllegalArgumentException("线路配置过长");
      link = link.trim();
      String protocol = protocol(link);
      JSONObject config = new JSONObject(tunnel(LOCAL_PORT));
      // Clearing the template's outbounds drops the SOCKS entry. Because the route's final target
      // is still "vpn", whatever is added must carry that tag.
      config.put("outbounds", new JSONArray());
      if(protocol.equals("wireguard")) return config.put("endpoints", new JSONArray().put(wireguard(link.startsWith("wireguard://") ? decode(link.substring(12)) : link))).toString();
      // Share links may contain no whitespace or control characters at all.
      if(link.matches("(?s).*[\\x00-\\x20\\x7f].*")) throw new IllegalArgumentException("分享链接包含无效字符");
      JSONObject outbound;
      if(protocol.equals("vmess")) {
          JSONObject v = new JSONObject(decode(link.substring(8).split("#", 2)[0]));
          outbound = object("type", "vmess", "tag", "vpn", "server", required(v.optString("add"), "服务器"), "server_port", v.getInt("port"), "uuid", uuid(v.optString("id")), "security", v.optString("scy", "auto"), "alter_id", v.optInt("aid", 0));
          // The TLS server name falls back from an absent or empty sni to host to add.
          if("tls".equals(v.optString("tls"))) outbound.put("tls", object("enabled", true, "server_name", !v.optString("sni").isEmpty() ? v.optString("sni") : !v.optString("host").isEmpty() ? v.optString("host") : v.getString("add")));
          transport(outbound, v.optString("net", "tcp"), v.optString("path"), v.optString("host"));
      } else {
          URI uri = new URI(link);
          // Brackets are stripped from IPv6 literals, which getHost returns bracketed. A missing
          // port defaults to 443.
          String host = required(uri.getHost(), "服务器").replaceAll("^\\[|\\]$", "");
          int port = uri.getPort() < 0 ? 443 : uri.getPort();
          // Absent user info becomes "".
          String query = uri.getRawQuery(), token = unescape(uri.getRawUserInfo() != null ? uri.getRawUserInfo() : "");
          outbound = object("tag", "vpn", "server", host, "server_port", port);
          if(protocol.equals("ss")) {
              if(!parameter(query, "plugin").isEmpty()) throw new IllegalArgumentException("暂不支持 SS 插件");
              // User info may be plain method:password or Base64 of it; having no colon selects
              // decoding. separator < 1 rejects a missing or empty method.
              if(!token.contains(":")) token = decode(token);
              int separator = token.indexOf(':');
              if(separator < 1) throw new IllegalArgumentException("SS 认证信息无效");
              outbound.put("type", "shadowsocks").put("method", token.substring(0, separator)).put("password", required(token.substring(separator + 1), "密码"));
          } else if(protocol.equals("vless")) {
              outbound.put("type", protocol).put("uuid", uuid(token));
              String flow = parameter(query, "flow"); if(!flow.isEmpty()) outbound.put("flow", flow);
              String security = parameter(query, "security");
              // An absent security value is "", not "none", so TLS is added unless "none" is
              // stated explicitly.
              if(!security.equals("none")) {
                  JSONObject tls = tls(host, query);
                  // Reality requires pbk, takes sid as given, and enables uTLS with fp, defaulting
                  // to "chrome".
                  if(security.equals("reality")) tls.put("reality", object("enabled", true, "public_key", required(parameter(query, "pbk"), "Reality 公钥"), "short_id", parameter(query, "sid"))).put("utls", object("enabled", true, "fingerprint", parameter(query, "fp").isEmpty() ? "chrome" : parameter(query, "fp")));
                  outbound.put("tls", tls);
              }
              transport(outbound, parameter(query, "type"), parameter(query, "path"), parameter(query, "host"));
          } else if(protocol.equals("trojan") || protocol.equals("hysteria2") || protocol.equals("hy2")) {
              // "hy2" is stored as "hysteria2". The user info is the password, and TLS is always
              // enabled.
              outbound.put("type", protocol.equals("hy2") ? "hysteria2" : protocol).put("password", required(token, "密码")).put("tls", tls(host, query));
              // Only trojan supports a ws or grpc transport.
              if(protocol.equals("trojan")) transport(outbound, parameter(query, "type"), parameter(query, "path"), parameter(query, "host"));
              String obfs = parameter(query, "obfs"); if(!obfs.isEmpty()) outbound.put("obfs", object("type", obfs, "password", required(parameter(query, "obfs-password"), "混淆密码")));
          } else if(protocol.equals("tuic")) {
              // TUIC user info must be uuid:password. ALPN defaults to h3 when the link gives
              // none.
              String[] credentials = token.split(":", 2); if(credentials.length != 2) throw new IllegalArgumentException("TUIC 认证信息无效");
              JSONObject tls = tls(host, query); if(!tls.has("alpn")) tls.put("alpn", new JSONArray().put("h3"));
              outbound.put("type", protocol).put("uuid", uuid(credentials[0])).put("password", required(credentials[1], "密码")).put("tls", tls);
              String congestion = parameter(query, "congestion_control"); if(!congestion.isEmpty()) outbound.put("congestion_control", congestion);
          } else throw new IllegalArgumentException("不支持该协议或配置格式");
      }
      // This check covers every link path, mainly the vmess port, which comes straight from JSON.
      int port = outbound.getInt("server_port");
      if(port < 1 || port > 65_535) throw new IllegalArgumentException("端口无效");
      return config.put("outbounds", new JSONArray().put(outbound)).toString();
  }

  static JSONObject wireguard(String text) throws Exception {
      Map<String, String> values = new HashMap<>();
      String section = ""; int peers = 0;
      for(String raw : text.split("\\r?\\n")) {
          String line = raw.trim();
          if(line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
          // A header only sets the prefix for the keys that follow it. For example, "PrivateKey =
          // abc" under [Interface] is stored as "[Interface]privatekey". Lookups use the exact
          // headers "[Interface]" and "[Peer]".
          if(line.startsWith("[")) { if(line.equals("[Peer]")) peers++; section = line; continue; }
          String[] parts = line.split("=", 2);
          if(parts.length != 2) throw new IllegalArgumentException("WireGuard 配置行无效");
          // Because keys include the section, a second [Peer] that repeats a key throws here,
          // before the peer count is checked.
          if(values.put(section + parts[0].trim().toLowerCase(Locale.ROOT), parts[1].trim()) != null) throw new IllegalArgumentException("WireGuard 配置项重复");
      }
      // Exactly one [Peer] section is required.
      if(peers != 1) throw new IllegalArgumentException("目前需要单 Peer 的标准 WireGuard 配置");
      String privateKey = required(values.get("[Interface]privatekey"), "私钥");
      String publicKey = required(values.get("[Peer]publickey"), "公钥");
      // Each key must decode to 32 bytes.
      if(Base64.decode(privateKey, Base64.DEFAULT).length != 32 || Base64.decode(publicKey, Base64.DEFAULT).length != 32) throw new IllegalArgumentException("WireGuard 密钥无效");
      URI endpoint = new URI("wg://" + required(values.get("[Peer]endpoint"), "Peer 地址"));
      if(endpoint.getHost() == null || endpoint.getPort() < 1 || endpoint.getPort() > 65_535) throw new IllegalArgumentException("Peer 地址无效");
      JSONArray address = new JSONArray(), allowed = new JSONArray();
      for(String value : required(values.get("[Interface]address"), "本机地址").split(",")) address.put(value.trim());
      // When AllowedIPs is absent, all IPv4 and IPv6 traffic is allowed.
      for(String value : values.getOrDefault("[Peer]allowedips", "0.0.0.0/0,::/0").split(",")) allowed.put(value.trim());
      JSONObject peer = object("address", endpoint.getHost().replaceAll("^\\[|\\]$", ""), "port", endpoint.getPort(), "public_key", publicKey, "allowed_ips", allowed);
      String preshared = values.get("[Peer]presharedkey");
      if(preshared != null) { if(Base64.decode(preshared, Base64.DEFAULT).length != 32) throw new IllegalArgumentException("WireGuard 预共享密钥无效"); peer.put("pre_shared_key", preshared); }
      return object("type", "wireguard", "tag", "vpn", "system", false, "address", address, "private_key", privateKey, "peers", new JSONArray().put(peer));
  }
}
