/*
 * Stand-in for the platform's command wrapper: a command with the product, client, user and node
 * it is for.
 */
package com.db.tradingplus.common.command;

import java.io.Serializable;

import com.db.tradingplus.common.enum_.ProductType;
import com.db.tradingplus.server.command.login.ProductLoginCommand;

public class CommandWrapper implements Serializable
{
    private final ProductLoginCommand command;
    private final ProductType productType;
    private final String clientId;
    private String userId;
    private final String node;
    private final boolean synchronous;

    public CommandWrapper(ProductLoginCommand command, ProductType productType, String clientId, String userId,
                          String node, boolean synchronous)
    {
        this.command = command;
        this.productType = productType;
        this.clientId = clientId;
        this.userId = userId;
        this.node = node;
        this.synchronous = synchronous;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }
}
