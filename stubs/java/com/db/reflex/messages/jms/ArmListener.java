/*
 * Stand-in for the price engine's ARM listener: what an ArmSubscriber hands ARM positions and
 * shades to.
 */
package com.db.reflex.messages.jms;

import com.db.reflex.messages.config.ArmPosition;
import com.db.reflex.messages.config.ArmShade;

public interface ArmListener
{
    void armPositionReceived(ArmPosition position);

    void armShadeReceived(ArmShade shade);
}
