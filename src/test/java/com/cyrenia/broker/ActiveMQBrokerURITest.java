/*
 * Checks how ActiveMQBrokerURI reads failover broker URIs into hosts and an option string, and how
 * it turns down malformed ones. It also checks that editing the primary host rewrites only the
 * first host when the URI is rendered again.
 */
package com.cyrenia.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URISyntaxException;

import org.junit.Test;

public class ActiveMQBrokerURITest
{
    @Test
    public void parsesHostsInOrderWithOptions() throws Exception
    {
        ActiveMQBrokerURI uri = new ActiveMQBrokerURI("failover://(ssl://a.local:1,ssl://b.local:2)?randomize=false");

        assertEquals(2, uri.getHosts().size());
        assertEquals("a.local", uri.getPrimaryHost().getHost());
        assertEquals(1, uri.getPrimaryHost().getPort());
        assertEquals("randomize=false", uri.getFailoverOptions());
        // The round trip through toString should give back the original text unchanged, with the
        // hosts in their written order and the options after '?'.
        assertEquals("failover://(ssl://a.local:1,ssl://b.local:2)?randomize=false", uri.toString());
    }

    @Test
    public void rejectsUrisWithoutValidHosts() throws Exception
    {
        // Each bad URI breaks one expected rule: a scheme other than ssl, a port above 65535
        // (70000), and a host name containing an underscore.
        for (String bad : new String[] { "failover://(tcp://a.local:1)", "failover://(ssl://a.local:70000)", "failover://(ssl://a_b:1)" })
        {
            ActiveMQBrokerURI uri = new ActiveMQBrokerURI();
            try
            {
                uri.setURI(bad);
                fail(bad);
            }
            catch (URISyntaxException expected)
            {
                // After a failed setURI the object should hold no hosts and render as an empty
                // string rather than keep a partial parse.
                assertTrue(uri.getHosts().isEmpty());
                assertNull(uri.getPrimaryHost());
                assertEquals("", uri.toString());
            }
        }
    }

    @Test
    public void editsPrimaryHostOnly() throws Exception
    {
        ActiveMQBrokerURI uri = new ActiveMQBrokerURI("failover://(ssl://a.local:1,ssl://b.local:2)");
        ActiveMQBrokerHost primary = uri.getPrimaryHost();
        primary.setHost("c.local");
        primary.setPort(3);
        // primary is the object getPrimaryHost returned, and setPrimaryHost writes its edited
        // values back as the first host, so b.local:2 must stay second.
        uri.setPrimaryHost(primary);

        assertEquals("failover://(ssl://c.local:3,ssl://b.local:2)", uri.toString());
        try
        {
            // 65536 is one past the largest TCP port, and the rejected call must leave the earlier
            // port 3 in place.
            primary.setPort(65536);
            fail();
        }
        catch (IllegalArgumentException expected)
        {
            assertEquals(3, primary.getPort());
        }
    }
}
