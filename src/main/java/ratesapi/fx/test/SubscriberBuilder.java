/*
 * Assembles a SubscriberImpl through chained setters that reject null strings and NaN amounts,
 * then validates the whole combination in getSubscriber. It hands out that instance and starts a
 * fresh one, so the builder can be reused without sharing state between subscribers.
 * SubscriberImpl chooses the FxApi subscribe call from its tenors, side and currency, and
 * registers itself in Subscriber's shared id map. It tracks its state and quote count under
 * controlLock so waitForQuoteCount can block until enough quotes arrive or the subscription
 * finishes. When the server ends a subscription it can schedule a resubscribe on a shared daemon
 * timer.
 */
package ratesapi.fx.test;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ratesapi.fx.FxApi;
import ratesapi.fx.FxApiException;
import ratesapi.fx.Quotes;

class SubscriberBuilder {
    /**
     * The instance being built; it is replaced after each getSubscriber, so setters called
     * afterwards affect the next subscriber only.
     */
    private SubscriberImpl impl;

    SubscriberBuilder() {
        reset();
    }

    SubscriberBuilder setFxApi(FxApi fxApi) {
        if (fxApi == null) {
            throw new NullPointerException();
        }
        impl.api = fxApi;
        return this;
    }

    SubscriberBuilder setName(String name) {
        if (name == null) {
            throw new NullPointerException();
        }
        impl.name = name;
        return this;
    }

    SubscriberBuilder setCurrencyPair(String currencyPair) {
        if (currencyPair == null) {
            throw new NullPointerException();
        }
        impl.currencyPair = currencyPair;
        return this;
    }

    SubscriberBuilder setBuySell(String buySell) {
        if (buySell == null) {
            throw new NullPointerException();
        }
        impl.buySell = buySell;
        return this;
    }

    SubscriberBuilder setNearTenor(String nearTenor) {
        if (nearTenor == null) {
            throw new NullPointerException();
        }
        impl.nearTenor = nearTenor;
        return this;
    }

    SubscriberBuilder setCurrency(String currency) {
        if (currency == null) {
            throw new NullPointerException();
        }
        impl.currency = currency;
        return this;
    }

    /**
     * NaN is rejected because SubscriberImpl uses NaN to mean no amount was given.
     */
    SubscriberBuilder setNearAmount(double nearAmount) {
        if (Double.isNaN(nearAmount)) {
            throw new IllegalArgumentException();
        }
        impl.nearAmount = nearAmount;
        return this;
    }


    SubscriberBuilder setFarTenor(String farTenor) {
        if (farTenor == null) {
            throw new NullPointerException();
        }
        impl.farTenor = farTenor;
        return this;
    }

    SubscriberBuilder setFarAmount(double farAmount) {
        if (Double.isNaN(farAmount)) {
            throw new IllegalArgumentException();
        }
        impl.farAmount = farAmount;
        return this;
    }

    SubscriberBuilder setActioner(Actioner actioner) {
        if (actioner == null) {
            throw new NullPointerException();
        }
        impl.actioner = actioner;
        return this;
    }

    SubscriberBuilder setClientId(String clientId) {
        if (clientId == null) {
            throw new NullPointerException();
        }
        impl.clientId = clientId;
        return this;
    }

    /**
     * Validation runs before reset, so a failed getSubscriber keeps the partly built instance and
     * the caller can still set the missing fields.
     */
    Subscriber getSubscriber() {
        validate();
        Subscriber subscriber = impl;
        reset();
        return subscriber;
    }

    private void validate() {
        if (impl.api == null) {
            throw new IllegalStateException("fxApi must be assigned");
        }
        if (impl.currencyPair == null) {
            throw new IllegalStateException("currencyPair must be assigned");
        }
        if (impl.buySell == null) {
            throw new IllegalStateException("buySell must be assigned");
        }
        if (impl.nearTenor == null) {
            throw new IllegalStateException("nearTenor must be assigned");
        }
        // Only spot can be subscribed one-sided; a forward or swap must be "BS".
        if (!impl.buySell.equals("BS") && !(impl.nearTenor.equals("SPOT") && impl.farTenor == null)) {
            // For example, buySell "B" with nearTenor "1M" is rejected here, while "B" with "SPOT"
            // and no far tenor passes.
            throw new IllegalStateException("Cannot specify buySell " + impl.buySell + " for a forward or swap");
        }
        // An empty currency means a standard subscription, which must carry no amounts; a
        // non-empty currency means a custom one, which needs a near amount, a non-empty near tenor
        // and, for a swap, a far amount.
        if (impl.currency.length() == 0) {
            if (!Double.isNaN(impl.nearAmount)) {
                throw new IllegalStateException("Cannot specify nearAmount without currency");
            }
            if (!Double.isNaN(impl.farAmount)) {
                throw new IllegalStateException("Cannot specify farAmount without currency");
            }
        } else {
            if (Double.isNaN(impl.nearAmount)) {
                throw new IllegalStateException("Cannot specify currency without nearAmount");
            }
            if (impl.nearTenor.length() == 0) {
                throw new IllegalStateException("Cannot specify currency without nearTenor");
            }
            if (impl.farTenor != null) {
                if (Double.isNaN(impl.farAmount)) {
                    throw new IllegalStateException("Cannot specify currency without farAmount for swap");
                }
            }
        }
    }

    /**
     * A new SubscriberImpl starts with all its field defaults, so nothing carries over from the
     * previous build.
     */
    private void reset() {
        impl = new SubscriberImpl();
    }

    /**
     * The concrete subscriber; the builder writes its private fields directly because this nested
     * class is inside the builder.
     */
    private static class SubscriberImpl extends Subscriber {
        private Log log = LogFactory.getLog(SubscriberImpl.class);

        /**
         * State codes read by isFinished to decide whether a waiter should stop waiting.
         */
        private static final int UNSTARTED = 0;
        private static final int SUBSCRIBED = 1;
        private static final int SUBSCRIBE_FAILED = 2;
        private static final int AWAITING_RESUBSCRIBE = 3;
        private static final int TERMINATED = 4;
        private static final int UNSUBSCRIBED = 4;

        /**
         * Daemon timer shared by every SubscriberImpl; pending resubscribe tasks do not keep the
         * JVM alive.
         */
        private static Timer timer = new Timer(true);

        /**
         * Null means the field was never set, and validate checks these; currency "" and NaN
         * amounts mean no custom currency or amount.
         */
        private FxApi api = null;
        private String name = "anon";
        private String currencyPair = null;
        private String buySell = null;
        private String nearTenor = null;
        private String currency = "";
        private double nearAmount = Double.NaN;
        private String farTenor = null;
        private double farAmount = Double.NaN;
        /**
         * Set by doSubscribe and cleared by unsubscribe; it is also the key in the shared
         * registry.
         */
        private String subscriptionId;
        private boolean shouldResubscribe = false;
        private long resubscribeDelay;
        private Actioner actioner = Actioner.getDefault();
        /**
         * Never changed in place: add and remove build a new array, so an array already passed to
         * the actioner stays unchanged.
         */
        private Action[] actions = new Action[0];
        private String clientId = "";

        /**
         * Guards quotesCount and state and carries their notifications; it is separate from the
         * object monitor held by subscribe, unsubscribe and Resubscriber, so onQuotes and waiters
         * do not block on those calls.
         */
        private final Object controlLock = new Object();
        private int quotesCount = 0;
        private int state;

        {
            state = UNSTARTED;
        }

        void setFarDetails(String farTenor, double farAmount) {
            this.farTenor = farTenor;
            this.farAmount = farAmount;
        }

        /**
         * Enables resubscribing after the server ends the subscription, using the given delay in
         * milliseconds.
         */
        void setResubscribe(long resubscribeDelay) {
            this.shouldResubscribe = true;
            this.resubscribeDelay = resubscribeDelay;
        }

        /**
         * Copy-on-write under the object lock, so concurrent add and remove calls do not lose each
         * other's change.
         */
        synchronized void addAction(Action action) {
            List actionList = new ArrayList(Arrays.asList(actions));
            actionList.add(action);
            actions =
                (Action[])actionList.toArray(new Action[actionList.size()]);
        }

        synchronized void removeAction(Action action) {
            List actionList = new ArrayList(Arrays.asList(actions));
            actionList.remove(action);
            actions =
                (Action[])actionList.toArray(new Action[actionList.size()]);
        }

        synchronized void subscribe() throws FxApiException {
            doSubscribe();
            log.info("Subscribed: "+name);
        }

        /**
         * Does nothing if there is no current subscription. It clears shouldResubscribe first, so
         * a Resubscriber that runs later finds it false and does not subscribe again.
         */
        synchronized void unsubscribe() {
            if (subscriptionId != null) {
                shouldResubscribe = false;
                api.unsubscribe(subscriptionId);
                removeSubscriberForSubscriptionId(subscriptionId);
                subscriptionId = null;
                log.info("Unsubscribed: "+name);
                setState(UNSUBSCRIBED);
            }
        }

        /**
         * Stats are updated and the quotes are queued to the actions before the count rises, so a
         * waiter woken by the new count finds the quotes already handed on.
         */
        void onQuotes(Quotes quotes) {
            getStats().quotesReceived(quotes);
            actioner.enqueue(quotes, actions);
            synchronized (controlLock) {
                quotesCount++;
                controlLock.notifyAll();
            }
        }

        /**
         * With resubscribe enabled the state becomes AWAITING_RESUBSCRIBE, which isFinished does
         * not count, so waiters keep waiting across the gap.
         */
        void onSubscriptionEnded() {
            getStats().subscriptionEnded();
            log.info("Subscription ended by server: "+name);
            if (shouldResubscribe) {
                setState(AWAITING_RESUBSCRIBE);
                resubscribe();
            } else {
                setState(TERMINATED);
            }
        }

        /**
         * The custom checks come first because a custom spot or forward also satisfies
         * isSpotSubscription or isFwdSubscription; testing plain spot first would ignore the
         * currency and amount.
         */
        private void doSubscribe() throws FxApiException {
            try {
                if (isCustomSubscription()) {
                    subscriptionId = api.subscribeCustom(currencyPair, buySell, nearTenor, currency, nearAmount, clientId);
                } else if (isCustomSwapSubscription()) {
                    subscriptionId = api.subscribeCustomSwap(currencyPair, buySell, nearTenor, farTenor, currency,
                                                             nearAmount, farAmount, clientId);
                } else if (isSpotSubscription()) {
                    subscriptionId = api.subscribeSpot(currencyPair, clientId);
                } else if (isFwdSubscription()) {
                    subscriptionId = api.subscribeForward(currencyPair, clientId);
                } else if (isSwapSubscription()) {
                    subscriptionId = api.subscribeSwap(currencyPair, clientId);
                }
                // The subscriber is registered under the returned id so that forSubscriptionId can
                // find it.
                setSubscriberForSubscriptionId(subscriptionId, this);
                setState(SUBSCRIBED);
                getStats().subscriptionStarted();
            } catch (FxApiException e) {
                getStats().subscriptionFailed();
                setState(SUBSCRIBE_FAILED);
                throw e;
            }
        }

        private boolean isCustomSubscription() {
            // A single-leg subscription with a currency, for example "SPOT" with currency set and
            // no far tenor.
            return (isSpotSubscription() || isFwdSubscription()) && currency.length() > 0;
        }

        private boolean isCustomSwapSubscription() {
            return isSwapSubscription() && currency.length() > 0;
        }

        /**
         * True only for a "SPOT" near tenor with no far tenor, whatever the side.
         */
        private boolean isSpotSubscription() {
            boolean ret = false;
            if (nearTenor != null && nearTenor.equals("SPOT")) {
                if (farTenor == null) {
                    ret = true;
                }
            }
            return ret;
        }

        /**
         * A two-way "BS" subscription on a non-spot near tenor with no far leg.
         */
        private boolean isFwdSubscription() {
            boolean ret = false;
            if (buySell == null ||
                (buySell.equals("BS") &&
                 nearTenor != null &&
                 !nearTenor.equals("SPOT") &&
                 farTenor == null)) {
                ret = true;
            }
            return ret;
        }

        /**
         * A two-way "BS" subscription with both near and far tenors set.
         */
        private boolean isSwapSubscription() {
            boolean ret = false;
            if (buySell == null ||
                (buySell.equals("BS") && nearTenor != null && farTenor != null)) {
                ret = true;
            }
            return ret;
        }

        /**
         * Each call schedules a single run after resubscribeDelay.
         */
        private void resubscribe() {
            timer.schedule(new Resubscriber(), resubscribeDelay);
        }

        /**
         * notifyAll wakes waitForQuoteCount so it can re-check isFinished after any state change.
         */
        private void setState(int state) {
            synchronized (controlLock) {
                this.state = state;
                controlLock.notifyAll();
            }
        }

        /**
         * TERMINATED, SUBSCRIBE_FAILED and UNSUBSCRIBED all end the wait in waitForQuoteCount;
         * AWAITING_RESUBSCRIBE does not.
         */
        private boolean isFinished() {
            return state == TERMINATED || state == SUBSCRIBE_FAILED || state == UNSUBSCRIBED;
        }

        int getQuotesCount() {
            synchronized (controlLock) {
                return quotesCount;
            }
        }
        /**
         * Returns when the count reaches quotesCount, when the subscription finishes or when
         * millis has elapsed, whichever comes first; it reports no result, so callers re-read
         * getQuotesCount.
         */
        void waitForQuoteCount(int quotesCount, long millis) throws InterruptedException {
            long start = Utilities.now();
            synchronized(controlLock) {
                while (this.quotesCount < quotesCount &&
                       !isFinished() &&
                       Utilities.now() - start < millis) {
                    // The remaining time is recomputed on each pass, so spurious wakeups do not
                    // stretch the total wait.
                    long timeout = millis - (Utilities.now() - start);
                    // round the remaining wait up to a multiple of 10 ms
                    if (timeout % 10 != 0) {
                        // For example, 37 ms left gives (3 + 1) * 10 = 40 ms, and 40 ms stays 40.
                        timeout = (timeout / 10 + 1) * 10;
                    }
                    controlLock.wait(timeout);
                }
            }
        }

        /**
         * On a failed attempt it schedules itself again with the same delay, and it keeps doing so
         * until a subscribe succeeds or shouldResubscribe is cleared.
         */
        private class Resubscriber extends TimerTask {
            public void run() {
                // Holds the subscriber's lock, as subscribe and unsubscribe do, so an unsubscribe
                // either comes first and stops the resubscribe, or comes after and ends it.
                synchronized (SubscriberImpl.this) {
                    try {
                        if (shouldResubscribe) {
                            doSubscribe();
                            log.info("Resubscribed: "+name);
                        }
                    } catch (FxApiException e) {
                        log.error("Resubscribe failed.  Will try again", e);
                        resubscribe();
                    }
                }
            }
        }
    }
}
