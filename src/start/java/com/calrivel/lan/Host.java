/*
 * The host's part of a start under Robolectric, shared by the start launcher and the tests: it
 * registers the AndroidKeyStore stand-in that a device would have, and gives the device a connected
 * Wi-Fi network. The network's addresses are 0.0.0.0/31 and 127.0.0.1/8, so an invite names
 * 0.0.0.0 and every connection between two sessions in one run stays on loopback.
 */
package com.calrivel.lan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.calrivel.keystore.AndroidKeyStoreProvider;

import java.net.InetAddress;

import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

final class Host {
  private Host() { }

  // Robolectric already lists a Wi-Fi network with id 1 and no addresses; this one takes its place.
  static void prepare(Context context) throws Exception {
    AndroidKeyStoreProvider.install();
    ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
    Network network = ShadowNetwork.newInstance(1);
    shadowOf(manager).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
      ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(manager).setNetworkCapabilities(network, capabilities);
    LinkProperties properties = new LinkProperties();
    properties.addLinkAddress(address("0.0.0.0", 31));
    properties.addLinkAddress(address("127.0.0.1", 8));
    shadowOf(manager).setLinkProperties(network, properties);
    shadowOf(manager).setActiveNetworkInfo(manager.getNetworkInfo(network));
  }

  private static LinkAddress address(String ip, int prefix) throws Exception {
    return ReflectionHelpers.callConstructor(LinkAddress.class,
      ClassParameter.from(InetAddress.class, InetAddress.getByName(ip)), ClassParameter.from(int.class, prefix));
  }
}
