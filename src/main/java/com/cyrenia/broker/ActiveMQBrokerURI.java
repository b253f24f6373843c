package com.cyrenia.broker;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Broker URI class used to create and manipulate an ActiveMQ failover broker URI string.  This class will only support
 * single host and multiple host ActiveMQ URIs.  A host entry shall only include hostname, port number, and protocol scheme (e.g. ssl://hostname:port)
 * and shall NOT contain any other options such as "connection.option". It is assumed that only the failover URI type will be
 * used; other URI types such as "static" are not supported.
 */
public class ActiveMQBrokerURI
{
    /**
     * Never null after construction. The order is failover priority, and the first entry is the
     * primary host.
     */
    private ArrayList<ActiveMQBrokerHost> _hosts = null;
    /**
     * Kept non-null ("" when unset) so toString can call isEmpty on it.
     */
    private String _failoverOptions = null;

    /*
     * Brief:  Create an empty ActiveMQ Broker URI
     */
    public ActiveMQBrokerURI()
    {
        _hosts = new ArrayList<ActiveMQBrokerHost>();
        setFailoverOptions(null);
    }

    /*
     * Brief:  Create an ActiveMQ Broker URI using an input string representation of an ActiveMQ URI
     *
     * Parameter:  uri - input string representation of an ActiveMQ URI (e.g. failover://(ssl://hostname:port)?options)
     */
    public ActiveMQBrokerURI(String uri) throws Exception
    {
        this();
        setURI(uri);
    }

    /*
     * Brief:  Set the URI on a preconstructed ActiveMQ Broker URI object.  This API should only be used to change the URI on an empty ActiveMQ URI object.
     * A new ActiveMQ Broker URI object should used in lieu of trying to set a different URI after the initial creation.
     *
     * Parameter:  uri - input string representation of an ActiveMQ URI (e.g. failover://(ssl://hostname:port)?options)
     */
    public void setURI(String uri) throws Exception
    {
        // Cleared first so hosts or options from an earlier value never mix with the new ones.
        reset();

        try
        {
            Pattern pattern = Pattern.compile(".*\\)\\?\\s*(.*)");
            Matcher matcher = pattern.matcher(uri);
            if (matcher.find())
            {
                _failoverOptions = matcher.group(1);
            }

            pattern = Pattern.compile("ssl:\\/\\/([^,\\)]*)");
            matcher = pattern.matcher(uri);

            while (matcher.find())
            {
                // One host that fails validation aborts the whole parse.
                _hosts.add(createHost(matcher.group()));
            }

            if (_hosts.size() < 1)
            {
                throw new URISyntaxException(uri, "Could not parse any hosts in URI");
            }
        }
        catch (Exception e)
        {
            // Leaves the object empty and invalid instead of half-filled, then rethrows.
            reset();
            throw e;
        }
    }

    /*
     * Brief:  Check if the ActiveMQ URI is valid.  A valid object is one that has at least one host in its list.
     *
     * Return:  Boolean indicating if the URI object is valid
     */
    protected boolean isValid()
    {
        return !getHosts().isEmpty();
    }

    /*
     * Brief:  Get a collection of AcitveMQ Broker Hosts ordered as priority of accessing host
     *
     * Return:  Collection of ActiveMQ Broker Hosts (the internal list, not a copy)
     */
    public Collection<ActiveMQBrokerHost> getHosts()
    {
        // Callers editing this collection edit this object's list.
        return _hosts;
    }

    /*
     * Brief:  Set the collection of ActiveMQ Broker Hosts
     *
     * Parameter:  hosts - Collection of ActiveMQ Broker Host in prioritized list.  Collection is definitive.
     */
    public void setHosts(Collection<ActiveMQBrokerHost> hosts)
    {
        // The host objects are shared, not copied. A null argument leaves the list empty.
        _hosts.clear();
        if (hosts != null)
        {
            _hosts.addAll(hosts);
        }
    }

    /*
     * Brief:  Add a host to the end of the prioritized list.  Null objects are ignored.
     *
     * Parameter: host - ActiveMQ Broker to add to collection of hosts
     */
    public void addHost(ActiveMQBrokerHost host)
    {
        if (host != null)
        {
            _hosts.add(host);
        }
    }

    /*
     * Brief:  Get the first host listed in the list of host objects.
     *
     * Return:  First host listed in a valid ActiveMQ Broker URI, or null if there are no hosts
     */
    public ActiveMQBrokerHost getPrimaryHost()
    {
        if (isValid())
        {
            return _hosts.get(0);
        }
        return null;
    }

    /*
     * Brief:  Replace the first host in the host list with the host argument.  If the list is empty, the host
     * becomes its only entry.  A null host only removes the current first host.
     *
     * Parameter: host - ActiveMQ Broker Host to set as first entry in host list
     */
    public void setPrimaryHost(ActiveMQBrokerHost host)
    {
        // Removing and then inserting at 0 keeps the order of the other hosts. Passing in the
        // current primary object leaves the list unchanged.
        if (_hosts.size() > 0)
        {
            _hosts.remove(0);
        }
        if (host != null)
        {
            _hosts.add(0, host);
        }
    }

    /*
     * Brief:  Get the options associated with the failover properties (after the "?" in the URI)
     *
     * Return:  String of options in ActiveMQ Broker URI
     */
    public String getFailoverOptions()
    {
        return _failoverOptions;
    }

    /*
     * Brief:  Set the options associated with the failover properties (after the "?" in the URI)
     *
     * Parameter: options - String representation of options in ActiveMQ Broker URI
     */
    public void setFailoverOptions(String options)
    {
        // Null becomes "", keeping toString's isEmpty call safe from null.
        if (options == null)
        {
            options = "";
        }
        _failoverOptions = options;
    }

    /*
     * Brief:  Get the string representation of the URI object.  String shall be returned in its entirety with all URI components.
     */
    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        if (isValid())
        {
            builder.append("failover://(");

            Iterator<ActiveMQBrokerHost> iterator = getHosts().iterator();
            while (iterator.hasNext())
            {
                builder.append(iterator.next().toString());
                if (iterator.hasNext())
                {
                    builder.append(",");
                }
            }

            builder.append(")");

            String options = getFailoverOptions();
            if (!options.isEmpty())
            {
                builder.append("?" + options);
            }
        }

        return builder.toString();
    }

    /**
     * Protected so subclasses can supply their own host parsing to setURI.
     */
    protected ActiveMQBrokerHost createHost(String host) throws URISyntaxException
    {
        return new ActiveMQBrokerHost(host);
    }

    /*
     * Brief:  Reset the th object to an empty non-valid state.
     */
    private void reset()
    {
        _hosts.clear();
        setFailoverOptions(null);
    }
}
