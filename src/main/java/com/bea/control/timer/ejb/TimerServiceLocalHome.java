package com.bea.control.timer.ejb;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * Local home of the timer EJB, bound under {@code <application name>.<this class name>}.
 */
public interface TimerServiceLocalHome extends EJBLocalHome
{
    /**
     * Any instance can serve any timer, because timer state lives in the timer info.
     */
    TimerServiceLocal create() throws CreateException;
}
