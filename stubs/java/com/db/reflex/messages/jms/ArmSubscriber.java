/*
 * Stand-in for the price engine's ARM subscriber: a JMS listener of the automated risk manager's
 * topic, fed by the simulated server (ratesapi.fx.mock.ReflexFeed). Each object message carrying an
 * ARM position or shade goes to the listeners; the first listener gets the last shade of each pair.
 */
package com.db.reflex.messages.jms;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

import com.db.reflex.messages.config.ArmPosition;
import com.db.reflex.messages.config.ArmShade;
import com.db.reflex.reflexIIutils.ConfigurationException;
import com.db.reflex.reflexIIutils.Utils;

import ratesapi.fx.mock.MockServer;

public class ArmSubscriber implements MessageListener
{
    private static Logger log = Utils.getLogger(ArmSubscriber.class);

    private final List listeners = new ArrayList();

    public ArmSubscriber() throws JMSException, NamingException, ConfigurationException
    {
    }

    public void addListener(ArmListener listener) throws JMSException, NamingException, ConfigurationException
    {
        boolean first;
        synchronized (listeners)
        {
            first = listeners.isEmpty();
            listeners.add(listener);
        }
        if (first)
        {
            MockServer.getInstance().getMarket().getFeed().addArmListener(this);
        }
    }

    public void onMessage(Message message)
    {
        Object content;
        try
        {
            content = ((ObjectMessage) message).getObject();
        }
        catch (JMSException e)
        {
            log.error("Unreadable ARM message " + message, e);
            return;
        }
        ArmListener[] targets;
        synchronized (listeners)
        {
            targets = (ArmListener[]) listeners.toArray(new ArmListener[listeners.size()]);
        }
        for (int i = 0; i < targets.length; i++)
        {
            if (content instanceof ArmShade)
            {
                targets[i].armShadeReceived((ArmShade) content);
            }
            else if (content instanceof ArmPosition)
            {
                targets[i].armPositionReceived((ArmPosition) content);
            }
        }
    }
}
