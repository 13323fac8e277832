/*
 * Stand-in for the FX API's checked exception, with an error code such as fxapi.quoteUnavailable.
 */
package ratesapi.fx;

public class FxApiException extends Exception
{
    private final String code;

    public FxApiException(String code, String message)
    {
        super(code + ": " + message);
        this.code = code;
    }

    public String getCode()
    {
        return code;
    }
}
