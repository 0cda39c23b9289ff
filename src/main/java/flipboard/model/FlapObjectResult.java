package flipboard.model;

/** A server reply carrying one value: success, the value, and the server's message when refused. */
public class FlapObjectResult<T> {
    public boolean success;
    public T result;
    public String errormessage;
}
