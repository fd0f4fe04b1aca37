/*
 * Builds and parses the invite codes that let one device reach another on the same local network.
 * Each code carries the host's IPv4 address, the SHA-256 pin of its DeviceIdentity certificate and
 * a random 16-byte token. create() chooses a network with localNetwork, takes its first IPv4
 * address and draws a fresh token. code() packs the three parts into 52 bytes, encoded as unpadded
 * base64url after the JL2- prefix, and parse() reverses this with strict length and address
 * checks. onSameNetwork() tests whether a destination lies inside one of a network's IPv4 subnets.
 */
package com.calrivel.lan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

final class Invite {
  static final int PORT = 45871;
  static final int TOKEN_BYTES = 16;
  /**
   * 52 bytes encode to ceil(52 × 4 / 3) = 70 characters without padding, and the 4-character
   * prefix makes 74.
   */
  static final int CODE_LENGTH = 74;
  private static final String PREFIX = "JL2-";
  private static final SecureRandom RANDOM = new SecureRandom();

  final InetAddress address;
  final byte[] hostPin;
  final byte[] token;

  Invite(InetAddress address, byte[] pin, byte[] token) {
    this.address = address;
    hostPin = pin;
    this.token = token;
  }

  static Invite create(Context context) throws IOException {
    Network network = localNetwork(context);
    InetAddress local = localAddress(context, network);
    // The message asks the user to join a Wi-Fi network that has an IPv4 address.
    if (local == null) throw new IllegalStateException("请先连接有 IPv4 地址的 Wi-Fi。");
    byte[] token = new byte[TOKEN_BYTES];
    RANDOM.nextBytes(token);
    return new Invite(local, DeviceIdentity.get().pin, token);
  }

  static InetAddress localAddress(Context context, Network network) {
    LinkProperties properties = properties(context, network);
    // The first non-loopback IPv4 address listed wins, and IPv6 addresses are skipped.
    if (properties != null) for (LinkAddress linkAddress : properties.getLinkAddresses()) {
      InetAddress address = linkAddress.getAddress();
      if (address instanceof Inet4Address && !address.isLoopbackAddress()) return address;
    }
    return null;
  }

  static boolean onSameNetwork(Context context, Network network, InetAddress destination) {
    LinkProperties properties = properties(context, network);
    if (properties == null) return false;
    int dest = ipv4(destination);
    for (LinkAddress linkAddress : properties.getLinkAddresses()) {
      if (!(linkAddress.getAddress() instanceof Inet4Address)) continue;
      int prefix = linkAddress.getPrefixLength();
      // Prefix 0 is skipped because Java shifts an int by only the low 5 bits, so a shift of 32
      // would leave the mask all ones; a /32 link has no other host to match.
      if (prefix < 1 || prefix >= 32) continue;
      int mask = 0xffffffff << (32 - prefix);
      if ((dest & mask) != (ipv4(linkAddress.getAddress()) & mask)) continue;
      // Outside /31 links, the network and broadcast addresses are not hosts.
      if (prefix == 31 || ((dest & ~mask) != 0 && (dest & ~mask) != ~mask)) return true;
    }
    return false;
  }

  private static LinkProperties properties(Context context, Network network) {
    if (network == null) return null;
    return context.getSystemService(ConnectivityManager.class).getLinkProperties(network);
  }

  private static int ipv4(InetAddress address) {
    return ByteBuffer.wrap(address.getAddress()).getInt();
  }

  static Network localNetwork(Context context) {
    ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
    Network fallback = null;
    for (Network network : manager.getAllNetworks()) {
      NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
      if (capabilities == null) continue;
      // Wi-Fi is returned as soon as it is found; Ethernet is only remembered, and the last one
      // seen is returned when there is no Wi-Fi.
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return network;
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) fallback = network;
    }
    return fallback;
  }

  String code() {
    // copyOf pads the 4 address bytes with zeros to 52, and then the pin fills bytes 4–35 and the
    // token fills bytes 36–51.
    byte[] packed = Arrays.copyOf(address.getAddress(), 4 + DeviceIdentity.PIN_BYTES + TOKEN_BYTES);
    System.arraycopy(hostPin, 0, packed, 4, DeviceIdentity.PIN_BYTES);
    System.arraycopy(token, 0, packed, 4 + DeviceIdentity.PIN_BYTES, TOKEN_BYTES);
    return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(packed);
  }

  static Invite parse(String code) {
    // The length cap is checked before the regex runs, which bounds the work on a very large
    // paste.
    if (code.length() > 192) throw new IllegalArgumentException("邀请码有误，请重新复制。");
    String clean = code.replaceAll("\\s+", "");
    if (!clean.startsWith(PREFIX) || clean.length() != CODE_LENGTH)
      throw new IllegalArgumentException("请粘贴以 JL2- 开头的完整邀请码。");
    try {
      byte[] value = Base64.getUrlDecoder().decode(clean.substring(PREFIX.length()));
      // The decoder throws IllegalArgumentException on characters outside the base64url alphabet,
      // and the catch below handles that the same way as a wrong length.
      if (value.length != 4 + DeviceIdentity.PIN_BYTES + TOKEN_BYTES) throw new IllegalArgumentException();
      InetAddress address = InetAddress.getByAddress(Arrays.copyOf(value, 4));
      if (address.isAnyLocalAddress() || address.isMulticastAddress() || address.isLoopbackAddress())
        throw new IllegalArgumentException();
      return new Invite(address, Arrays.copyOfRange(value, 4, 4 + DeviceIdentity.PIN_BYTES),
        Arrays.copyOfRange(value, 4 + DeviceIdentity.PIN_BYTES, value.length));
    } catch (IllegalArgumentException | UnknownHostException error) {
      // Every decoding failure gives the same user message.
      throw new IllegalArgumentException("邀请码有误，请重新复制。");
    }
  }
}
