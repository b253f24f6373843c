/*
 * Stand-in for the host application's event bus (com.sl.surveyor.event.Events): initialize()
 * starts it, and what is published on it is logged.
 */
package com.sl.surveyor.event;

import org.apache.log4j.Logger;

public class Events
{
    private static final Logger logger = Logger.getLogger(Events.class);

    private static boolean initialized = false;

    public static void initialize()
    {
        initialized = true;
    }

    public static void publish(String event)
    {
        if (!initialized)
        {
            throw new IllegalStateException("Events are not initialized");
        }
        logger.info("Event: " + event);
    }
}
