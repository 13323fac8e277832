/*
 * Part of the FX API stand-in's simulated rates server: what it publishes to the price engine
 * (com.db.reflex stand-in) on each market tick, on the ticking thread: an ARM shade when one is
 * due, as a JMS object message, then the base spot rates of all Direct pairs at once.
 */
package ratesapi.fx.mock;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;

public class ReflexFeed
{
    /** What receives the base spot rates of a tick: ReflexSpotPrice by pair code. */
    public interface RateListener
    {
        void ratesReceived(SortedMap rates);
    }

    private static Log log = LogFactory.getLog(ReflexFeed.class);

    private final Market market;
    private final List rateListeners = new ArrayList();
    private final List armListeners = new ArrayList();

    ReflexFeed(Market market)
    {
        this.market = market;
    }

    public synchronized void addRateListener(RateListener listener)
    {
        rateListeners.add(listener);
    }

    /** Subscribes to the ARM shades; the last one of each pair is sent at once. */
    public synchronized void addArmListener(MessageListener listener)
    {
        armListeners.add(listener);
        Message[] last = market.getArmShadeMessages();
        for (int i = 0; i < last.length; i++)
        {
            listener.onMessage(last[i]);
        }
    }

    synchronized boolean hasRateListeners()
    {
        return !rateListeners.isEmpty();
    }

    synchronized void publish(List shades, SortedMap rates)
    {
        for (int i = 0; i < shades.size(); i++)
        {
            for (int j = 0; j < armListeners.size(); j++)
            {
                try
                {
                    ((MessageListener) armListeners.get(j)).onMessage((Message) shades.get(i));
                }
                catch (RuntimeException e)
                {
                    log.error("ARM shade listener failed", e);
                }
            }
        }
        for (int j = 0; j < rateListeners.size() && !rates.isEmpty(); j++)
        {
            try
            {
                ((RateListener) rateListeners.get(j)).ratesReceived(rates);
            }
            catch (RuntimeException e)
            {
                log.error("Base spot rate listener failed", e);
            }
        }
    }

    /** A JMS object message with an id and a timestamp; it carries the object and nothing else. */
    static ObjectMessage objectMessage(final String id, final long timestamp, final Serializable object)
    {
        return (ObjectMessage) Proxy.newProxyInstance(ReflexFeed.class.getClassLoader(), new Class[] {ObjectMessage.class},
                                                      new InvocationHandler()
        {
            public Object invoke(Object proxy, Method method, Object[] args)
            {
                String name = method.getName();
                if (name.equals("getJMSMessageID"))
                {
                    return id;
                }
                if (name.equals("getJMSTimestamp"))
                {
                    return new Long(timestamp);
                }
                if (name.equals("getObject"))
                {
                    return object;
                }
                if (name.equals("toString"))
                {
                    return id + "@" + timestamp + " " + object;
                }
                if (name.equals("hashCode"))
                {
                    return new Integer(System.identityHashCode(proxy));
                }
                if (name.equals("equals"))
                {
                    return Boolean.valueOf(proxy == args[0]);
                }
                // Every Message method not handled above throws here, including property access,
                // the other JMS headers and acknowledge; a JMS provider's ObjectMessage implements
                // all of them.
                throw new UnsupportedOperationException(name + " of ARM message " + id);
            }
        });
    }
}
