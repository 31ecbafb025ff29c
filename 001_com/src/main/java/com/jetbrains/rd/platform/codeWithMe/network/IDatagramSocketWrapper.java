package com.jetbrains.rd.platform.codeWithMe.network;

import com.jetbrains.rd.util.lifetime.Lifetime;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import java.net.InetSocketAddress;

/**
 * A UDP socket that hands each received datagram to the handler of its remote address, and the rest to the
 * handlers of remaining packets. Declared in Java so that Kotlin reads {@code getLocalAddress()} as {@code localAddress}.
 */
public interface IDatagramSocketWrapper {
  InetSocketAddress getLocalAddress();

  void adviseOnRemainingPackets(Lifetime adviseLifetime, Function2<InetSocketAddress, byte[], Unit> handler);

  void adviseOnSpecificAddressPackets(Lifetime adviseLifetime, InetSocketAddress address, Function1<byte[], Unit> handler);

  void send(byte[] buffer, InetSocketAddress address);
}
