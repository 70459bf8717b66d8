package com.garrobex.blend.util;

import com.garrobex.pp2p.PP2PDevice;

import java.util.Comparator;

// Orders devices with an IPv6 address before those without
final class Ipv6Comparator implements Comparator {
  /**
   * Returns -1 when only lhs has an address, 1 when only rhs does, else 0. Collections.sort is
   * stable, so ties keep their order.
   */
  public int compareByIpv6(PP2PDevice lhs, PP2PDevice rhs) {
    return (lhs.ipv6() != null) == (rhs.ipv6() != null) ? 0 : lhs.ipv6() != null ? -1 : 1;
  }

  @Override
  public int compare(Object lhs, Object rhs) {
    return compareByIpv6((PP2PDevice) lhs, (PP2PDevice) rhs);
  }
}
