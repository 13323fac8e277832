/*
 * Caches the latest ARM position per currency and the latest ARM shade per currency pair, fed by a
 * JMS subscriber that has this object registered as its listener. The subscriber records each
 * message's JMS id and timestamp before passing the message on. Shade callbacks copy those values
 * into per-pair maps, so callers can see which message supplied the cached shade.
 */
package com.db.abfx.cash.functional;

import com.db.reflex.cache.ArmCache;
import com.db.reflex.cache.ArmCacheImpl;
import com.db.reflex.cache.Cache;
import com.db.reflex.database.connection.DBConnection;
import com.db.reflex.messages.config.ArmPosition;
import com.db.reflex.messages.config.ArmShade;
import com.db.reflex.messages.jms.ArmListener;
import com.db.reflex.messages.jms.ArmSubscriber;
import com.db.reflex.reflexIIutils.ConfigurationException;
import com.db.reflex.reflexIIutils.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

class CustomArmCacheImpl extends Cache implements ArmListener, ArmCache {

    private static Logger log = Utils.getLogger(ArmCacheImpl.class);

    private ArmSubscriber sub;
    /**
     * Slot indices into the two sub-caches requested by super(2); positions use slot 0 and shades
     * use slot 1.
     */
    private final int ARMPOS_CACHE = 0;
    private final int ARMSHADE_CACHE = 1;
    /**
     * Overwritten for every incoming message and read back by armShadeReceived.
     */
    private String lastArmShadeMessageId;
    private String lastArmShadeMessageTimestamp;
    private Map ccyPairToArmShadeMessageId = Collections.synchronizedMap(new HashMap());
    private Map ccyPairToArmShadeMessageTimestamp = Collections.synchronizedMap(new HashMap());

    public CustomArmCacheImpl(DBConnection connection) throws JMSException, NamingException, ConfigurationException {
        super(2);
        sub = new ArmSubscriber() {
            public void onMessage(Message message) {
                try {
                    // Set before super.onMessage, so a shade callback made during that call reads
                    // this message's id and timestamp rather than the previous message's.
                    lastArmShadeMessageId = message.getJMSMessageID();
                    lastArmShadeMessageTimestamp = String.valueOf(message.getJMSTimestamp());
                } catch (JMSException e) {
                    // On failure the fields keep their earlier values, and the message is still
                    // passed on below.
                    e.printStackTrace();
                }
                super.onMessage(message);
            }
        };
        sub.addListener(this);
    }

    public void armPositionReceived(ArmPosition position) {
        // Positions are keyed by single currency, while shades are keyed by currency pair.
        put(ARMPOS_CACHE, position.getCcy(), position);
    }

    public void armShadeReceived(ArmShade shade) {
        ccyPairToArmShadeMessageId.put(shade.getCcyPair(), lastArmShadeMessageId);
        ccyPairToArmShadeMessageTimestamp.put(shade.getCcyPair(), lastArmShadeMessageTimestamp);
        put(ARMSHADE_CACHE, shade.getCcyPair(), shade);
    }

    public ArmPosition getArmPosition(String ccyPair) {
        return (ArmPosition) get(ARMPOS_CACHE, ccyPair);
    }

    public ArmShade getArmShade(String ccyPair) {
        return (ArmShade) get(ARMSHADE_CACHE, ccyPair);
    }

    /**
     * Returns 0 when no shade is cached for the pair, so a missing shade looks the same as a zero
     * odd pip.
     */
    public int getOddPip(String ccyPair) {
        ArmShade as = getArmShade(ccyPair);
        if (as == null)
            return 0;
        else
            return as.getOddPip();
    }

    public int size() {
        // Counts only shade entries; cached positions are not included.
        return size(ARMSHADE_CACHE);
    }

    public String getLastArmMessageId(String ccyPair) {
        return (String)ccyPairToArmShadeMessageId.get(ccyPair);
    }

    public String getLastArmMessageTimestamp(String ccyPair) {
        // Null until a shade for the pair arrives; otherwise the JMS timestamp in milliseconds as
        // decimal text, for example 1234 becomes "1234".
        return (String)ccyPairToArmShadeMessageTimestamp.get(ccyPair);
    }

}
