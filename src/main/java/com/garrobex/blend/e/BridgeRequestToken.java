/*
 * Issues a per-instance random token only for the bridge request action from a URL on the local
 * port-2708 origin, returning -1 for other actions and -2 for other URLs; matchesToken checks a
 * presented value against that token.
 */
package com.garrobex.blend.e;

import java.security.SecureRandom;

public class BridgeRequestToken {

  private int requestToken = -1;

  public int getBridgeToken(final String url, final String action) {

    int token = -1;

    if (action.equals("blend:secure.bridge.request")) {

      if (!url.equals("http://127.0.0.1:2708") && !url.startsWith("http://127.0.0.1:2708/")) {

        token = -2;

      } else {

        if (this.requestToken == -1) {
          this.requestToken = new SecureRandom().nextInt(Integer.MAX_VALUE);
        }

        token = this.requestToken;
      }
    }

    return token;
  }

  public boolean matchesToken(final int token) {
    return this.requestToken != -1 && this.requestToken == token;
  }
}
