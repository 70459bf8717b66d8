/*
 * Keeps in-memory token black and backoff lists plus a single request backoff entry, mirroring
 * each change into BBIDStorage through IDS.getStorage(). Token entries are colon-separated strings
 * of the form 1:<Base64 token name>:<error code>:<expiry>:<attempt>, and the request entry is
 * 1:<expiry>:<http status>, with expiries in seconds of SystemClock.elapsedRealtime.
 * addToBlockedList and addRequestBackoff create entries, while isTokenBlackListed and
 * isRequestBlocked report whether a block is still running and drop expired entries. Throughout,
 * list type 1 selects the black list and 2 the backoff list, and list access is serialized on the
 * instance monitor.
 */
package com.garrobex.ids;

import android.os.SystemClock;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

class BlockedTokenList{

    /**
     * Never null after construction: each is either a new TreeSet or the set given to the
     * constructor.
     */
    Set blackList;
    Set backOffList;
    /**
     * The current request backoff entry, or null when no backoff is in force.
     */
    String requestBackOff;

    /**
     * Static, so every instance shares one backoff length in seconds and the latest constructor or
     * setRequestBackoffConfig call wins; zero or a negative value disables addRequestBackoff.
     */
    static long backOffConfig;

    /**
     * Backoff length indexed by attempt number, from 0 for a first failure up to the last slot,
     * which repeats once reached.
     */
    private static final int[] ATTEMPT_BACKOFF_SECONDS = {40, 40, 40, 80, 160, 320}; //seconds

    /**
     * Parameters are the stored black list, backoff list, request backoff length and request
     * backoff entry; null sets become empty TreeSets.
     */
    protected BlockedTokenList(Set bl, Set bof, long tboc, String rbl){

        if(bl == null) {
            Ln.t("BlockedTokenList Constructor - created new tree for BLackList");
            this.blackList = new TreeSet<String>();
        }else {
            Ln.t("BlockedTokenList Constructor - loaded from storage for BLackList");
            this.blackList = bl;
        }

        if(bof == null) {
            Ln.t("BlockedTokenList Constructor - created new tree for BackOffList");
            this.backOffList = new TreeSet<String>();
        }else {
            Ln.t("BlockedTokenList Constructor - loaded from storage for BackOffList");
            this.backOffList = bof;
        }

        // Negative values, including the -1 that storage returns when unset, fall back to 300 s; a
        // stored 0 keeps request backoff disabled.
        if(tboc >= 0) {
            Ln.t("BlockedTokenList Constructor - loaded from storage for tokBackOffConfig");
            this.backOffConfig = tboc;
        }else {
            Ln.t("BlockedTokenList Constructor - set requestBackOffConfig to default");
            // default request backoff in seconds
            this.backOffConfig = 300;
        }

        if(rbl == null) {
            Ln.t("BlockedTokenList Constructor - request BackOff empty");
            this.requestBackOff = null;
        }else {
            Ln.t("BlockedTokenList Constructor - loaded from storage for request backoff");
            this.requestBackOff = rbl;
        }
    }

    // Type 1 is the black list, type 2 the backoff list
    private final String getEntryFromList(int requestId, int type, String tokenName, boolean delete){

        // Finds the first entry whose second field equals the Base64 token name and, when asked,
        // removes it from memory only, leaving the caller to persist the change; unknown types and
        // empty lists yield null.
        synchronized(this) {

            Set list = null;

            switch (type) {
                case 1:
                    list = this.blackList;
                    break;
                case 2:
                    list = this.backOffList;
                    break;
                default:
                    return null;
            }

            if (list == null || list.isEmpty()) {
                Ln.t("getEntryFromList - RequestId : %d list of type : %d is empty", requestId, type);
                return null;
            }

            for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {

                String entry = (String) iterator.next();

                String entrySplit[] = entry.split(":");

                if (entrySplit != null && entrySplit[1] != null) {
                    if (entrySplit[1].equals(tokenName)) {

                        if (delete == true) {
                            //remove entry
                            Ln.d("getEntryFromList -- RequestId : %d removing entry from list :%s", requestId, entry);
                            // Only the in-memory set changes here; addToBlockedList relies on
                            // addEntryToList to write the updated set afterwards.
                            list.remove(entry);
                        }
                        return entry;
                    }
                }
            }
        }
        return null;
    }

    private final void addEntryToList(int requestId, int type, String entry){

        // Adds the entry and writes the whole set back to storage, replacing the stored copy.
        synchronized(this) {
            switch (type) {
                case 1:
                    this.blackList.add(entry);
                    IDS.getStorage().setBlackList(blackList);
                    break;
                case 2:
                    this.backOffList.add(entry);
                    IDS.getStorage().setBackOffList(backOffList);
                    break;
                default:
                    Ln.w("addEntryToList - RequestId : %d - Not a valid list type : %d", requestId, type);
                    return;
            }
            Ln.t("addEntryToList - RequestId : %d - added an entry to the list: %d", requestId, type);
        }
    }

    private final void removeEntryFromList(int requestId, int type, String entry){

        synchronized(this) {
            switch (type) {
                case 1:
                    this.blackList.remove(entry);

                    // An emptied list removes its key instead of storing an empty set.
                    if(blackList.isEmpty())
                        IDS.getStorage().clearBlackList();
                    else
                        IDS.getStorage().setBlackList(blackList);
                    break;
                case 2:
                    this.backOffList.remove(entry);
                    if(backOffList.isEmpty())
                        IDS.getStorage().clearBackOffList();
                    else
                        IDS.getStorage().setBackOffList(backOffList);
                    break;
                default:
                    Ln.w("removeEntryFromList - RequestId : %d - Not a valid list type : %d", requestId, type);
                    return;
            }
            Ln.t("removeEntryFromList - RequestId : %d - removed an entry from the list: %d", requestId, type);
        }
    }

    // Returns the error to return for the supplied type
    // Type must be 1 (black list) or 2 (backoff list)
    final synchronized int isTokenBlackListed(int requestId, int type, String tokenName) {

        // Returns 0 when no block is active, otherwise the error code from the entry, falling back
        // to IdsResult.IDS_BUSY when that field does not parse.
        int blockError = 0;

        String b64tokenName = StringUtils.encodeBase64(tokenName.getBytes());

        String entry = this.getEntryFromList(requestId, type, b64tokenName, false);

        if(entry == null) {
            Ln.t("isTokenBlackListed - RequestId : %d Token : %s not found in the list", requestId, TokenTempCache.getTokenName(tokenName));
        }else {
            String entrySplit[] = entry.split(":");

            long blockTime;

            try {
                // An unparsable expiry becomes 0, so the entry is treated as expired and removed
                // below.
                blockTime = Long.decode(entrySplit[3]);
            } catch (NumberFormatException e){
                Ln.w("isTokenBlocked - RequestId : %d - Exception occured while retrieving expiry for %s", requestId, TokenTempCache.getTokenName(tokenName));
                blockTime = 0;
            }

            // Seconds left: an expiry of 1300 at an uptime of 1000 s leaves 300, so the token
            // stays blocked; at 0 or less the entry is deleted.
            long timeLeft = blockTime - SystemClock.elapsedRealtime()/1000;
            if (timeLeft > 0) {

                //check for error in token error

                blockError = IdsResult.IDS_BUSY;

                try {
                    blockError = Integer.parseInt(entrySplit[2]);
                } catch (NumberFormatException e){
                    Ln.w("isTokenBlocked - RequestId : %d - Exception occured while retrieving error code for %s", requestId, TokenTempCache.getTokenName(tokenName));
                }

                Ln.t("isTokenBlocked -- RequestId : %d Token block was found for %s with an error :%d, expires in %d", requestId, TokenTempCache.getTokenName(tokenName), blockError, timeLeft);

            } else {
                //IDS token block time has expired, hence delete entry from list
                Ln.t("isTokenBlocked -- RequestId : %d Token block time out expired for %s", requestId, TokenTempCache.getTokenName(tokenName));

                // Expired entries are pruned when a lookup reaches them, and the shrunken list is
                // persisted.
                this.removeEntryFromList(requestId, type, entry);
            }
        }

        return blockError;
    }

    void clearAllTokenInList(int type){

        // Clears storage first and then the in-memory set, both under the instance lock.
        synchronized (this) {
            Set list = null;

            switch (type) {
                case 1:
                    list = this.blackList;
                    IDS.getStorage().clearBlackList();
                    break;
                case 2:
                    list = this.backOffList;
                    IDS.getStorage().clearBackOffList();
                    break;
                default:
                    Ln.w("clearAllTokenInList - Not a valid list type : %d", type);
                    return;
            }

            if(list != null && !list.isEmpty()) {
                Ln.d("CLEARING ALL the entry in the BlockedTokenList of type :%d", type);
                list.clear();
            }
        }
        return;
    }

    synchronized void addRequestBackoff(int requestId, int httpStatus){

        // Example: a 300-second config at an uptime of 1000 s with status 503 gives the entry
        // 1:1300:503, kept in memory and in storage.
        if(backOffConfig > 0) {
            long wait = backOffConfig + SystemClock.elapsedRealtime() / 1000; //add the wait time to current time

            String entry = new String("1:" + wait + ":" + httpStatus);
            requestBackOff = entry;

            IDS.getStorage().setRequestBackOff(entry);

            Ln.w("AddRequestBackoff -- RequestId : %d new request backoff", requestId);
        }else {
            Ln.w("AddRequestBackoff -- backoff disabled");
        }
    }

    /**
     * Always rewrites the token's entry with a fresh expiry: the old entry is taken out of memory
     * and the new one is added and persisted.
     */
    synchronized void addToBlockedList(int requestId, int type, String tokenName, int httpStatus){

        String b64TokenName = StringUtils.encodeBase64(tokenName.getBytes());
        int attemptNo = 0;
        // The black list always blocks for 28800 seconds with attempt 0; only the backoff list
        // grows its wait.
        int seconds = 60 * 60 * 8; // 8 hours for the black list

        // Deleting here lets the re-added entry replace the old one instead of sitting beside it
        // with the same token name.
        String entry = this.getEntryFromList(requestId, type, b64TokenName, true);

        if (type == 2) {

            if (entry != null) {

                String entrySplit[] = entry.split(":");

                if (entrySplit != null && entrySplit[4] != null) {
                    try {
                        attemptNo = Integer.parseInt(entrySplit[4]);
                    } catch (NumberFormatException e) {
                        Ln.w("AddToBlockedList - RequestId : %d - Exception occured while retrieving attempts for %s", requestId, TokenTempCache.getTokenName(tokenName));
                    }
                    attemptNo++;
                    // Example: a stored attempt of 2 becomes 3 and waits 80 s; from attempt 5 on,
                    // the count stays 5 and each wait is 320 s.
                    if (attemptNo >= ATTEMPT_BACKOFF_SECONDS.length) {
                        attemptNo = ATTEMPT_BACKOFF_SECONDS.length - 1;
                    }
                }
            }
            // A token with no earlier backoff entry keeps attempt 0 and waits 40 s.
            seconds = ATTEMPT_BACKOFF_SECONDS[attemptNo];
        }

        long wait = SystemClock.elapsedRealtime()/1000 + seconds; //add the wait time to current time

        // Field order must match the indexes read elsewhere: 1 name, 2 status, 3 expiry, 4
        // attempt.
        entry = new String("1:" + b64TokenName + ":" + httpStatus + ":" + wait + ":" + attemptNo);

        Ln.t("AddToBlockedList -- RequestId : %d new entry added for %s in list :%d", requestId, TokenTempCache.getTokenName(tokenName), type);
        Ln.d("AddToBlockedList -- RequestId : %d new entry to be added to list of type %d : %s", requestId, type, entry);

        this.addEntryToList(requestId, type, entry);
    }

    /**
     * Null, empty or unparsable text leaves the config untouched; any parsed value, including zero
     * or a negative one, is applied and stored.
     */
    synchronized void setRequestBackoffConfig(String backOffConfig){

        if(backOffConfig == null || backOffConfig.isEmpty()) {
            return;
        }

        long value;
        try {
            value = Long.parseLong(backOffConfig);

            Ln.d("Set request backoff config : %d", value);

            this.backOffConfig = value;
            IDS.getStorage().setReqBackOffConfig(value);
        } catch (NumberFormatException e){
            Ln.w("Error while parsing config param : %s", backOffConfig);
            return;
        }
    }

    /**
     * Returns the stored http status while the backoff runs, else 0; an expired or unparsable
     * entry is cleared from memory and storage before 0 is returned.
     */
    final synchronized int isRequestBlocked(int requestId) {

        if (this.requestBackOff == null) {
            Ln.d("isRequestBlocked -- RequestId : %d nothing in list", requestId);
            return 0;
        }

        long blockTime;
        long timeLeft;
        int httpStatus;

        String entrySplit[] = this.requestBackOff.split(":");

        if (entrySplit != null && entrySplit[1] != null && entrySplit[2] != null) {

            try {
                blockTime = Long.decode(entrySplit[1]);
            } catch (NumberFormatException e) {
                Ln.w("isRequestBlocked - RequestId : %d - Exception occured while retrieving expiry", requestId);
                blockTime = 0;
            }

            timeLeft = blockTime - SystemClock.elapsedRealtime() / 1000;

            if (timeLeft > 0) {

                //check for the error code
                try {
                    httpStatus = Integer.parseInt(entrySplit[2]);
                    Ln.t("isRequestBlocked -- RequestId : %d backoff was found, http status %d expires in %d", requestId, httpStatus, timeLeft);
                    return httpStatus;
                } catch (NumberFormatException e) {
                    Ln.w("isRequestBlocked - RequestId : %d - Exception occured while retrieving http status", requestId);
                }
            } else {
                Ln.t("isRequestBlocked -- RequestId : %d Request backoff time expired", requestId);
            }
        } else {
            Ln.w("isRequestBlocked - RequestId : %d - Error parsing entry", requestId);
        }

        //all other cases
        this.requestBackOff = null;
        // Reached on expiry and on every parse failure, so a bad entry is discarded instead of
        // being read again.
        IDS.getStorage().clearRequestBackOff();
        return 0;
    }
}
