package com.cyrenia.broker;

import java.net.URI;
import java.net.URISyntaxException;

/*
 * Broker host class used by ActiveMQBrokerURI class used to create and manipulate the host section of a ActiveMQ broker URI.  This class will only support
 * ActiveMQ URI hosts with valid hostname, port number, and protocol scheme (e.g. ssl://hostname:port).
 */
public class ActiveMQBrokerHost
{
    public static final String DEFAULT_SCHEME = "ssl://";

    private URI _uri = null;

    /*
     * Brief:  Construct an ActiveMQ URI object using a host name and port number.  A protocol of SSL will be assumed.
     *
     * Parameter:  hostName - String representation of host name
     * Parameter:  port - Port number
     */
    public ActiveMQBrokerHost(String hostName, int port) throws URISyntaxException
    {
        // The range check in the string constructor applies here too, so a port of 0 or 70000 ends
        // in URISyntaxException.
        this(DEFAULT_SCHEME + hostName + ":" + Integer.toString(port));
    }

    /*
     * Brief:  Construct an ActiveMQ URI object using a standard ActiveMQ string representation (e.g. ssl://hostname:port).
     *
     * Parameter:  hostURI - Standard ActiveMQ string representation of broker including host, port, and scheme
     */
    public ActiveMQBrokerHost(String hostURI) throws URISyntaxException
    {
        // java.net.URI throws URISyntaxException for strings it cannot parse.
        _uri = new URI(hostURI);

        if (_uri.getScheme() == null || _uri.getScheme().isEmpty())
        {
            _uri = null;
            throw new URISyntaxException(hostURI, "Unable to parse scheme");
        }

        // URI.getHost() is null when the authority is not a plain server name (for example a name
        // with an underscore), so such hosts are rejected here.
        if (_uri.getHost() == null || _uri.getHost().isEmpty())
        {
            _uri = null;
            throw new URISyntaxException(hostURI, "Unable to parse host");
        }

        if (_uri.getPort() < 1 || _uri.getPort() > 65535)
        {
            _uri = null;
            throw new URISyntaxException(hostURI, "Unable to parse port");
        }
    }

    /*
     * Brief:  Get the hostname of the ActiveMQ Broker Host
     *
     * Return:  String representation of hostname associated with ActiveMQ Broker
     */
    public String getHost()
    {
        String host = "";
        if (_uri != null)
        {
            host = _uri.getHost();
        }
        return host;
    }

    /*
     * Brief:  Set the hostname of the ActiveMQ Broker Host
     *
     * Parameter:  host - String representation of hostname associated with ActiveMQ Broker
     */
    public void setHost(String host) throws URISyntaxException
    {
        // Rebuilds the URI from its parts, keeping scheme, port, query and the rest. Throws
        // URISyntaxException if the new host does not form a valid server authority.
        _uri = new URI(_uri.getScheme(), _uri.getUserInfo(), host, _uri.getPort(), _uri.getPath(), _uri.getQuery(), _uri.getFragment());
    }

    /*
     * Brief:  Get the port number of the ActiveMQ Broker Host
     *
     * Return:  Port number associated with ActiveMQ Broker
     */
    public int getPort()
    {
        int port = 0;
        if (_uri != null)
        {
            port = _uri.getPort();
        }
        return port;
    }

    /*
     * Brief:  Set the port number of the ActiveMQ Broker Host
     *
     * Parameter:  port - Port number of ActiveMQ Broker
     */
    public void setPort(int port) throws Exception
    {
        // Same 1..65535 range the constructor enforces, but reported as IllegalArgumentException.
        if (port > 0 && port < 65536)
        {
            _uri = new URI(_uri.getScheme(), _uri.getUserInfo(), _uri.getHost(), port, _uri.getPath(), _uri.getQuery(), _uri.getFragment());
        }
        else
        {
            throw new IllegalArgumentException("Port '" + port + "' out of range");
        }
    }

    /*
     * Brief:  Get the options associated with ActiveMQ Broker Host
     *
     * Return:  String representation of options for ActiveMQ Broker Host
     */
    public String getOptions()
    {
        String options = "";
        if (_uri != null)
        {
            // Can still return null: getQuery() is null when the URI has no '?' part.
            options = _uri.getQuery();
        }
        return options;
    }

    /*
     * Brief:  Set the options associated with ActiveMQ Broker Host
     *
     * Parameter:  options - String representation of options for ActiveMQ Broker Host
     */
    public void setOptions(String options) throws URISyntaxException
    {
        // options must not be null. An empty string becomes null because a non-null query, even an
        // empty one, makes URI append a bare '?'.
        if (options.isEmpty())
        {
            options = null;
        }
        _uri = new URI(_uri.getScheme(), _uri.getUserInfo(), _uri.getHost(), _uri.getPort(), _uri.getPath(), options, _uri.getFragment());
    }

    /*
     * Brief:  Get the ActiveMQ Broker URI string representation of broker host
     *
     * Return:  String representation of ActiveMQ Broker Host
     */
    public String toString()
    {
        return _uri.toString();
    }
}
